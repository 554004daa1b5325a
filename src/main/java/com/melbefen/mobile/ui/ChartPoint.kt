/*
 * Holds one labelled numeric value for a chart, with an optional color.
 */
package com.melbefen.mobile.ui

import androidx.compose.ui.graphics.Color

internal data class ChartPoint(
    val label: String,
    val value: Double,
    val color: Color? = null,
)
