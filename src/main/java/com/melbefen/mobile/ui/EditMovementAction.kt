/*
 * Click handler that starts editing a movement by storing it in the caller's shared
 * editingMovement state.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.data.PalletMovementDto

internal class EditMovementAction(
  private val movement: PalletMovementDto,
  private val editingMovement: MutableState<PalletMovementDto?>,
) : () -> Unit {
  override fun invoke() {
    editingMovement.value = movement
  }
}
