/*
 * Shows the trips list's load failure message with a retry that calls vm.loadAll(true). s is fixed
 * when the object is built, so each new state needs a new instance.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.TripDto

internal class TripsFailedItem(
    private val s: UiState<List<TripDto>>,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Only valid while s is UiState.Failed; any other state makes the cast throw.
        AnagInlineRetry((s as UiState.Failed).message) { vm.loadAll(true) }
    }
}
