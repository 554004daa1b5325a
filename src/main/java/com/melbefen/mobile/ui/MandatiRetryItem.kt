package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.MandateDto

// Shown when loading the mandates failed; offers a forced reload.
internal fun MandatiRetryItem(
    s: UiState<out List<MandateDto>>,
    vm: AppViewModel
): @Composable LazyItemScope.() -> Unit = {
    AnagInlineRetry(
        message = (s as UiState.Failed).message,
        onRetry = { vm.loadMandates(true) }
    )
}
