/*
 * Lazy-list item for a rentals list whose filters match nothing. It writes directly into the
 * screen's own query and status states, so its reset changes the list's filtering on the next
 * recomposition.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RentalsEmptyFilteredItem(
    private val query: MutableState<String>,
    private val statusFilter: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AnagInlineEmptyFiltered("Nessun contratto per i filtri scelti.") {
            // Clears both search text and status filter, so no filter is left applied.
            query.value = ""
            statusFilter.value = null
        }
    }
}
