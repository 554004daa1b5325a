/*
 * When invoked, records its tank as the one being filled by writing it to shared state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.data.FuelTankDto

internal class SelectFillingTankAction(
    private val tk: FuelTankDto,
    private val fillingTank: MutableState<FuelTankDto?>,
) : () -> Unit {
    override fun invoke() {
        fillingTank.value = tk
    }
}
