package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel

// Recalculates the trip route and reports distance, duration and, if known, the estimated cost.
internal fun calculateTripRoute(
  vm: AppViewModel,
  id: String,
  infoMessage: MutableState<String?>,
): suspend () -> Unit = {
  val r = vm.calculateRoute(id)
  val km = r.distanceKm?.toInt() ?: 0
  val min = formatDurationMinutes(r.durationMinutes)
  val cost = r.totalCostEur?.let { "\nCosto stimato: ${formatEuro(it)}" }.orEmpty()
  infoMessage.value = "Percorso calcolato: ${km} km, ${min}.$cost"
}
