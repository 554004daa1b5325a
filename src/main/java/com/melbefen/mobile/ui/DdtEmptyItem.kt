package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Empty row for a search with no matches; its action clears the query. */
internal class DdtEmptyItem(
    private val query: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Writes into the shared query state, so every reader of it sees the cleared search.
        AnagInlineEmptyFiltered("Nessun DDT per la ricerca.") { query.value = "" }
    }
}
