/*
 * When invoked with no arguments, calls the stored callback with the stored tank.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.FuelTankDto

internal class OpenStoricoAction(
    private val onOpenStorico: (FuelTankDto) -> Unit,
    private val tk: FuelTankDto,
) : () -> Unit {
    override fun invoke() {
        onOpenStorico(tk)
    }
}
