package com.melbefen.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Step della trasferta: etichetta + icona. */
private data class TripStep(val label: String, val icon: ImageVector)
