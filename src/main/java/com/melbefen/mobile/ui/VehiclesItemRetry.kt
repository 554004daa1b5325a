/*
 * Shows the failure message from a vehicle list load inside a lazy list item, with a retry that
 * forces a full reload through the view model.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.VehicleDto

internal class VehiclesItemRetry(
    private val s: UiState<List<VehicleDto>>,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
                // Only a Failed state may be passed here, because the cast throws for any other
                // state.
                val message = (s as UiState.Failed).message
        val onRetry = remember(vm) { { vm.loadAll(force = true) } }
        AnagInlineRetry(message, onRetry)
    }
}
