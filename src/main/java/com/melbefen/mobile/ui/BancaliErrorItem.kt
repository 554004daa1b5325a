/*
 * Packages the load error and the reload key into a callable lazy-list item that renders an inline
 * retry.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Retry only increments reloadKey; past Int.MAX_VALUE it wraps negative, still a changed value.
 */
internal class BancaliErrorItem(
  private val error: MutableState<String?>,
  private val reloadKey: MutableState<Int>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // A null error falls back to a generic message; the retry lambda is remembered across
    // recompositions.
    AnagInlineRetry(
      message = error.value ?: "Errore di caricamento.",
      // Bumping the key triggers a new load
      onRetry = remember { { reloadKey.value += 1 } },
    )
  }
}
