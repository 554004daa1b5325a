/*
 * Feeds a trip's current status, plus the status colours and hidden statuses from display
 * preferences, into a TripProgressCard. Picking a status only writes it into confirmStatus for
 * later confirmation.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melbefen.mobile.data.DisplayPrefsResponse
import com.melbefen.mobile.data.PermissionsResponse
import com.melbefen.mobile.data.TripDto

internal class TripProgressItem(
  private val trip: TripDto,
  private val prefs: State<DisplayPrefsResponse>,
  private val busy: MutableState<Boolean>,
  private val permsLoaded: State<PermissionsResponse?>,
  private val confirmStatus: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) = with(scope) {
    TripProgressCard(
      usedStatus = trip.status,
      colorOf = prefs.value.tripStatusColors,
      hiddenStatuses = prefs.value.tripStatusHidden,
      canSet = !busy.value && permsLoaded.value != null,
      onPick = { confirmStatus.value = it },
    )
  }
}
