/*
 * Shows EmptyTanksCard, passing the write flag and an action that sets the shared tank-creation
 * flag to true.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyTanksItem(
    private val canWrite: Boolean,
    private val creatingTank: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyTanksCard(canWrite) { creatingTank.value = true }
    }
}
