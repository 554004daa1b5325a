/*
 * Holds a display label, a Compose color and an integer sort key.
 */
package com.melbefen.mobile.ui

import androidx.compose.ui.graphics.Color

internal data class TachoStatus(val label: String, val color: Color, val sortKey: Int)
