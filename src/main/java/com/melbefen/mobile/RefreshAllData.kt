/*
 * Raises the refreshing flag, reloads all data silently, and holds the flag for 900 ms before
 * clearing it.
 */
package com.melbefen.mobile

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun refreshAllData(
    vm: AppViewModel,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    vm.loadAll(silent = true)
    delay(900)
    refreshing.value = false
}
