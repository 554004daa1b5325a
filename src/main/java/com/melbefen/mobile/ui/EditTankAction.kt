/*
 * When invoked, marks its tank as the one being edited by storing it in shared state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.data.FuelTankDto

internal class EditTankAction(
    private val tk: FuelTankDto,
    private val editingTank: MutableState<FuelTankDto?>,
) : () -> Unit {
    override fun invoke() {
        editingTank.value = tk
    }
}
