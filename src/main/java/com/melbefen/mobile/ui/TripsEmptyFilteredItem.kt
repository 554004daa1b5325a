/*
 * Renders the empty result placeholder of the trips list when filters hide every trip, with a
 * reset that clears all seven filters. The class holds the caller's MutableState holders
 * themselves, so resetFilters writes into the caller's state rather than into a copy.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TripsEmptyFilteredItem(
    private val query: MutableState<String>,
    private val statusChip: MutableState<String?>,
    private val driverFilter: MutableState<String?>,
    private val clientFilter: MutableState<String?>,
    private val executionFilter: MutableState<String>,
    private val carrierFilter: MutableState<String?>,
    private val selectedDateIso: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reset passes all seven filter states, including the search query and the selected date,
        // to resetFilters, so none stays applied.
        InlineEmptyFiltered(
            onReset = {
                resetFilters(
                    query, statusChip, driverFilter, clientFilter,
                    executionFilter, carrierFilter, selectedDateIso,
                )
            }
        )
    }
}
