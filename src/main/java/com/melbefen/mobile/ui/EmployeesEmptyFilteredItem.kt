/*
 * Passes AnagInlineEmptyFiltered a fixed message and a reset action that clears the search text
 * and empties the role, status and branch filter lists.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Content emitted as a LazyColumn item when no employee matches the current filters or search.
 */
@Composable
internal fun LazyItemScope.EmployeesEmptyFilteredItem(
    query: MutableState<String>,
    roleFilter: MutableState<List<String>>,
    statusFilter: MutableState<List<String>>,
    branchFilter: MutableState<List<String>>
) {
    // Keyed on the four state holders, so recompositions reuse the same reset lambda until a
    // different holder instance is passed in.
    val clearPrimaryFilters = remember(query, roleFilter, statusFilter, branchFilter) {
        {
            query.value = ""
            roleFilter.value = emptyList()
            statusFilter.value = emptyList()
            branchFilter.value = emptyList()
        }
    }
    AnagInlineEmptyFiltered("Nessun dipendente corrisponde ai filtri o alla ricerca.", clearPrimaryFilters)
}
