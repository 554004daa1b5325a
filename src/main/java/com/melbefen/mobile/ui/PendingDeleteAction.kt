/*
 * When invoked, stores its tank in the shared pending-delete state; it only records the tank and
 * deletes nothing.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.data.FuelTankDto

internal class PendingDeleteAction(
    private val tk: FuelTankDto,
    private val pendingDelete: MutableState<FuelTankDto?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = tk
    }
}
