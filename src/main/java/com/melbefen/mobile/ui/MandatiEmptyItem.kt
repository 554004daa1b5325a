package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Shown when the search filter matches no mandate; clearing resets the query.
internal fun MandatiEmptyItem(
    query: MutableState<String>
): @Composable LazyItemScope.() -> Unit = {
    AnagInlineEmptyFiltered(
        message = "Nessun mandato per la ricerca.",
        onClear = { query.value = "" }
    )
}
