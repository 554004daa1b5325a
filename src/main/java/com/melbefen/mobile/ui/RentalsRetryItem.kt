/*
 * Lazy-list item that shows why the rentals load failed. Its retry calls loadRentals(true), the
 * same loader the list screen calls without an argument on entry.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.RentalRow

internal class RentalsRetryItem(
    private val s: UiState<List<RentalRow>>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The cast throws unless s is UiState.Failed, so use this item only for the failed state.
        AnagInlineRetry((s as UiState.Failed).message) { vm.loadRentals(true) }
    }
}
