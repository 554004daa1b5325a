/*
 * Renders the header of a lazy list of open expirations: three KPI counts, a scope selector with
 * an options menu, a horizontally scrolling row of filter chips with counts, and a range line with
 * a clear button when a date range is active. Every count is computed by chipCount from scopeOpen
 * and the current fromYmd/toYmd strings, so a changed range updates all counts on recomposition.
 * User actions never change the view directly. They write into the MutableState holders shared
 * with the caller, which is expected to rebuild the item from the new values.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.ExpirationDto
import com.melbefen.mobile.ui.theme.Brand

/**
 * Only the MutableState fields are written back from callbacks. Scope, filter, both lists and
 * dateRangeActive are plain values fixed at construction and change only when the caller builds a
 * new instance.
 */
internal class ExpirationsHeaderItem(
    private val dateRangeActive: Boolean,
    private val scopeOpen: List<ExpirationDto>,
    private val fromYmd: MutableState<String>,
    private val toYmd: MutableState<String>,
    private val scope: ScadScope,
    private val allOpen: List<ExpirationDto>,
    private val scopeKey: MutableState<String>,
    private val categoryMode: MutableState<Boolean>,
    private val showRangeSheet: MutableState<Boolean>,
    private val filter: ScadFilter,
    private val filterKey: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The KPIs call chipCount with the same list and bounds as the chip row below.
                // Each KPI therefore matches the count on the chip for the same filter.
                ScadKpiStat(
                    "Scadute",
                    chipCount(scopeOpen, fromYmd.value, toYmd.value, ScadFilter.OVERDUE),
                    Brand.red,
                    Modifier.weight(1f)
                )
                ScadKpiStat(
                    "Critiche",
                    chipCount(scopeOpen, fromYmd.value, toYmd.value, ScadFilter.CRITICAL),
                    Brand.amber,
                    Modifier.weight(1f)
                )
                ScadKpiStat(
                    "In arrivo",
                    chipCount(scopeOpen, fromYmd.value, toYmd.value, ScadFilter.IMMINENT),
                    Brand.blue,
                    Modifier.weight(1f)
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The scope counter is built from allOpen, not scopeOpen, so segment counts are
                // not narrowed by the current scope. Tapping a segment stores only its key in
                // scopeKey.
                ScadScopeSegmented(
                    scope,
                    ScadScopeCounter(allOpen),
                    Modifier.weight(1f)
                ) { s -> scopeKey.value = s.key }
                // The callbacks are positional. The first two switch categoryMode off and on, the
                // third opens the range sheet, and the last clears both bounds to empty strings,
                // the same action as the cancel icon below.
                ScadOptionsMenu(
                    categoryMode.value,
                    dateRangeActive,
                    { categoryMode.value = false },
                    { categoryMode.value = true },
                    { showRangeSheet.value = true },
                    { fromYmd.value = ""; toYmd.value = "" }
                )
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Adds one chip per ScadFilter entry in declaration order. A chip is selected when
                // its entry equals filter, and tapping it stores the entry's key rather than the
                // enum.
                ScadFilter.entries.forEach { f ->
                    val count = chipCount(scopeOpen, fromYmd.value, toYmd.value, f)
                    ScadChip("${f.label} ($count)", filter == f) { filterKey.value = f.key }
                }
            }
            // The range line depends on the dateRangeActive flag passed in, not on whether fromYmd
            // or toYmd is currently blank.
            if (dateRangeActive) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Filled.Event, contentDescription = null, modifier = Modifier.size(14.dp), tint = Brand.subtle)
                    // Either bound may be blank for an open-ended range. A blank bound shows an
                    // ellipsis instead of going through formatDate, so a set start with an empty
                    // end renders as the formatted start, then "→ …".
                    Text(
                        "Intervallo: ${if (fromYmd.value.isBlank()) "…" else formatDate(fromYmd.value)} → ${if (toYmd.value.isBlank()) "…" else formatDate(toYmd.value)}",
                        fontSize = 12.sp, color = Brand.subtle, modifier = Modifier.weight(1f)
                    )
                    // Clearing sets both bounds to empty strings at once, which drops the
                    // filtering range for every count above.
                    Icon(
                        Icons.Filled.Cancel,
                        contentDescription = "Rimuovi intervallo",
                        tint = Brand.subtle,
                        modifier = Modifier.clickableText { fromYmd.value = ""; toYmd.value = "" }.size(18.dp)
                    )
                }
            }
        }
    }
}
