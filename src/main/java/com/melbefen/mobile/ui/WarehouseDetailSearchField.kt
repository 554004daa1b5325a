/*
 * Binds a search field inside a lazy list item to a shared query state, so typing updates the
 * query directly.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.WarehouseDetailSearchField(queryState: MutableState<String>) {
    SearchField(queryState.value, { queryState.value = it }, "Cerca articolo, codice…", false)
}
