package com.melbefen.mobile.ui.theme

import androidx.compose.ui.graphics.Color

// Palette del brand (navy + oro).
object Brand {
    val Navy = Color(0xFF0E2A47)
    val NavyDeep = Color(0xFF071627)
    val Gold = Color(0xFFF4A81C)
    val Background = Color(0xFFF5F6F8)
    val Card = Color.White
    /**
     * Same value as Navy; used for text on background and surface in the theme.
     */
    val Ink = Color(0xFF0E2A47)
    val Subtle = Color(0xFF64748B)
    val Line = Color(0xFFE6E9EF)
    val Green = Color(0xFF16A34A)
    val Red = Color(0xFFDC2626)
    val Amber = Color(0xFFD97706)
    val Blue = Color(0xFF2563EB)
}
