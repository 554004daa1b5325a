/*
 * Draws the dashboard's period selector as one lazy-list item: preset chips, a line showing the
 * active range, an action that opens the range sheet and, in custom mode, a link back to the
 * presets. It reads and writes the caller's period, custom-mode and sheet flags. The caller works
 * out the dates from those flags and passes them back in on the next build.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate

/**
 * Contenuto dell'item di selezione del periodo della dashboard: preset, intervallo attuale
 * e accesso all'intervallo personalizzato.
 */
internal class DashboardPeriodItem(
    private val period: MutableState<DashPeriod>,
    private val useCustomRange: MutableState<Boolean>,
    private val rangeStart: LocalDate,
    private val rangeEnd: LocalDate,
    private val showRangeSheet: MutableState<Boolean>,
) {
    /**
     * rangeStart and rangeEnd are plain values, so new dates show only when the caller builds a
     * new instance. The MutableState fields are shared with the caller.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Children are stacked with an 8dp gap: the chips first, then the range line, then the
        // optional way back to the presets.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While the custom range is active, null is passed so no preset shows as selected.
            // Choosing a preset also turns custom mode off.
            PeriodSegmented(
                selected = if (useCustomRange.value) null else period.value,
                onSelect = {
                    period.value = it
                    useCustomRange.value = false
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // In custom mode the preset's long label is replaced, since the dates shown no
                // longer come from period.value.
                val modeLabel = if (useCustomRange.value) "intervallo personalizzato" else period.value.longLabel
                // weight(1f) lets the label take the remaining width, so the range action stays at
                // the end of the row.
                Text(
                    "Periodo: ${rangeStart.format(dashRangeFmt)} → ${rangeEnd.format(dashRangeFmt)} ($modeLabel)",
                    color = Brand.subtle,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                // This only opens the sheet. The dates are not changed here.
                Row(
                    Modifier
                        .clickableText { showRangeSheet.value = true }
                        .padding(start = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the text beside it names the
                    // action.
                    Icon(Icons.Default.Event, null, Modifier.size(14.dp), tint = Brand.navy)
                    Spacer(Modifier.width(4.dp))
                    // The wording tells whether a custom range already exists to edit or one is
                    // still to be chosen.
                    Text(
                        if (useCustomRange.value) "Modifica" else "Intervallo…",
                        fontSize = 12.sp,
                        color = Brand.navy,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Turning the flag off falls back to period.value, which keeps the last preset through
            // custom mode.
            if (useCustomRange.value) {
                // Tapping this row only clears the flag. The custom dates stay stored in the
                // caller until the next range picked replaces them.
                Row(
                    Modifier.clickableText { useCustomRange.value = false },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The muted tint and text mark this as a secondary action next to the navy
                    // range button.
                    Icon(Icons.Default.Cancel, null, Modifier.size(14.dp), tint = Brand.subtle)
                    Spacer(Modifier.width(4.dp))
                    Text("Torna ai preset", fontSize = 12.sp, color = Brand.subtle)
                }
            }
        }
    }
}
