package com.melbefen.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Etichetta di uno stato del viaggio, in grassetto se è lo stato corrente. */
@Composable
internal fun TripStatusLabel(st: String, statusColors: Map<String, String>, status: String) {
    // An unknown status falls back to its raw key as the label; bold marks the current status.
    Text(text = (TRIP_STATUS_LABEL[st] ?: st), color = tripStatusColorWithOverrides(st, statusColors),
        fontWeight = if (st == status) FontWeight.Bold else FontWeight.Normal)
}
