/*
 * Click handler that marks a movement for deletion by storing it in state the caller observes.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.data.PalletMovementDto

internal class DeleteMovementAction(
  private val movement: PalletMovementDto,
  private val deleteTarget: MutableState<PalletMovementDto?>,
) : () -> Unit {
  override fun invoke() {
    deleteTarget.value = movement
  }
}
