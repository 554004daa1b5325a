package com.melbefen.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate

/**
 * Scheduled-payment section: a toggle, plus a due date and a hint that appear only while the
 * toggle is on.
 */
internal class CashMovementFormContent5(
    private val scheduledState: MutableState<Boolean>,
    private val dueDateState: MutableState<LocalDate>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C229@11847L18,229@11797L68,231@11950L35,231@11919L66,232@12006L190:CashForm.kt#sp570n")
        if ((changed and 3) == 2 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-450525230, changed, -1, "com.melbefen.mobile.ui.CashMovementForm.<anonymous>.<anonymous> (CashForm.kt:229)")
        FormToggleRow(label = "Pagamento programmato", checked = scheduledState.value, onCheckedChange = run { val scheduled = scheduledState
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        val scheduledChanged = composer.changed(scheduled)
        var rememberedScheduledSetter = composer.rememberedValue()
        if (scheduledChanged || rememberedScheduledSetter === Composer.Companion.Empty) {
            rememberedScheduledSetter = { checked: Boolean ->
                scheduled.value = checked
                Unit
            }
            composer.updateRememberedValue(rememberedScheduledSetter)
        }
        val onScheduledChange = rememberedScheduledSetter as Function1<Boolean, Unit>
        composer.endReplaceGroup()
        onScheduledChange
        }, composer = composer, changed = 6)
        // Turning the toggle off removes the date field but leaves dueDateState holding its last
        // value.
        if (scheduledState.value) {
            DateField(label = "Scadenza", value = dueDateState.value, onValueChange = run { val dueDate = dueDateState
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        // Unlike the other setters, this one is stored on first composition only, without checking
        // whether dueDateState changed.
        var rememberedDueDateSetter = composer.rememberedValue()
        if (rememberedDueDateSetter === Composer.Companion.Empty) {
            // A null date from the picker becomes today, so the state never holds null.
            rememberedDueDateSetter = { date: LocalDate? ->
                dueDate.value = date ?: LocalDate.now()
                Unit
            }
            composer.updateRememberedValue(rememberedDueDateSetter)
        }
        val onDueDateChange = rememberedDueDateSetter as Function1<LocalDate?, Unit>
        composer.endReplaceGroup()
        onDueDateChange
        }, composer = composer, changed = 390)
            Text("Il movimento resta \"da pagare\" fino alla registrazione del pagamento.", color = Brand.subtle, fontSize = 12.sp, composer = composer, changed = 3078, mask = 131058)
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}
