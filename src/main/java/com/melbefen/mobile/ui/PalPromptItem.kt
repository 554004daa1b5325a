/*
 * Shows the prompt card as a lazy-list item; its switch action opens the picker by setting the
 * shared pickerOpen flag to true.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PalPromptItem(
  private val pickerOpen: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    PalPromptCard(
      onSwitch = remember { { pickerOpen.value = true } },
    )
  }
}
