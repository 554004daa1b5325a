/*
 * Renders the scheduled-payment part of the cash movement form from two states owned by the
 * caller: a Boolean that gates the rest, and the due date. When the toggle's state changes, the
 * section recomposes, and that is what shows or hides the date field and the hint.
 */
package com.melbefen.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate

/**
 * Scheduled-payment section: a toggle, plus a due date and a hint that appear only while the
 * toggle is on.
 */
@Composable
internal fun CashMovementPaymentFields(
    scheduledState: MutableState<Boolean>,
    dueDateState: MutableState<LocalDate>,
) {
    // The toggle only writes scheduledState. Switching it back on shows whatever date was picked
    // before.
    FormToggleRow(label = "Pagamento programmato", checked = scheduledState.value, onCheckedChange = { checked -> scheduledState.value = checked })
    // Turning the toggle off removes the date field but leaves dueDateState holding its last
    // value.
    if (scheduledState.value) {
        // A null date from the picker becomes today, so the state never holds null.
        DateField(label = "Scadenza", value = dueDateState.value, onValueChange = { date -> dueDateState.value = date ?: LocalDate.now() })
        // Static hint text, bound to no state, shown only together with the date field.
        Text("Il movimento resta \"da pagare\" fino alla registrazione del pagamento.", color = Brand.subtle, fontSize = 12.sp)
    }
}
