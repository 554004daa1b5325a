/*
 * Renders three tappable presets that set both ends of a date range, then two manual date fields
 * wired to the same callbacks. It keeps no state of its own: the caller owns from and to, updates
 * them through onFrom and onTo, and passes them back in.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate

// Periodi rapidi e date manuali del pannello filtri.
@Composable
internal fun CashFilterDates(
    from: LocalDate?, to: LocalDate?,
    onFrom: (LocalDate?) -> Unit, onTo: (LocalDate?) -> Unit,
) {
    // Read during composition and captured by the preset lambdas below, so each preset counts from
    // the date of the last recomposition.
    val today = LocalDate.now()
    Text(
        "Ultimi 30 giorni",
        modifier = Modifier.fillMaxWidth().clickableText {
            onFrom(today.minusDays(30)); onTo(today)
        }.padding(vertical = 8.dp),
        color = Brand.Navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
    Text(
        "Questo mese",
        modifier = Modifier.fillMaxWidth().clickableText {
            // On the 1st of a month both ends fall on the same day.
            onFrom(today.withDayOfMonth(1)); onTo(today)
        }.padding(vertical = 8.dp),
        color = Brand.Navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
    Text(
        "Tutto il periodo",
        modifier = Modifier.fillMaxWidth().clickableText {
            // Both ends are cleared, so neither bound is set.
            onFrom(null); onTo(null)
        }.padding(vertical = 8.dp),
        color = Brand.Navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
    // Date manuali.
    CTDateField("Da", from, onFrom)
    CTDateField("A", to, onTo)
}
