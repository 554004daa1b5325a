package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.DdtListItem

/** Inline retry row shown when loading the DDT list failed; retry forces a reload. */
internal class DdtRetryItem(
    private val s: UiState<List<DdtListItem>>,
    private val vm: AppViewModel,
) {
    @Composable
    fun Content() {
        // Unchecked cast: this row must only be shown while the state is Failed, or it throws
        // ClassCastException.
        val message = (s as UiState.Failed).message
        AnagInlineRetry(message) { vm.loadDdts(true) }
    }
}
