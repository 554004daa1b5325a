/*
 * Shows an empty-results message inside a lazy list item, with a reset that clears the caller's
 * search query and type filter states.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Lista vuota con filtri attivi + reset.
internal class VendorsEmptyFilterItem(
    private val query: MutableState<String>,
    private val typeFilter: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on both states, so the same reset lambda is reused across recompositions.
        val onReset: () -> Unit = remember(query, typeFilter) { { query.value = ""; typeFilter.value = null } }
        AnagInlineEmptyFiltered("Nessun fornitore con i filtri attivi.", onReset)
    }
}
