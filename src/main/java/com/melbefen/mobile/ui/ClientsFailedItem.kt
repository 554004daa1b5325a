/*
 * Shows the client list's load-failure message together with a retry that reloads with
 * `loadAll(true)`.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.ClientDto

@Composable
internal fun ClientsFailedItem(state: UiState<List<ClientDto>>, model: AppViewModel) {
    // Only valid when state is UiState.Failed; any other state throws ClassCastException. The
    // retry lambda is kept across recompositions.
    AnagInlineRetry((state as UiState.Failed).message, remember(model) { { model.loadAll(true) } })
}
