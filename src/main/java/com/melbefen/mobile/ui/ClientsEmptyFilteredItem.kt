/*
 * Shows the client list's "no results with these filters" notice, with a reset that brings back
 * every client.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The reset lambda is remembered per pair of state objects and rebuilt only if different states
 * are passed in.
 */
@Composable
internal fun ClientsEmptyFilteredItem(query: MutableState<String>, stage: MutableState<String?>) {
    // The reset clears the text query and the stage filter together.
    AnagInlineEmptyFiltered("Nessun cliente con i filtri attivi.", remember(query, stage) {
        { query.value = ""; stage.value = null }
    })
}
