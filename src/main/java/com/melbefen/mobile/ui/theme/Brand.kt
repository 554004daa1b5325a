/*
 * Central colour constants: the capitalised vals hold the actual values, and the lowercase and
 * role-named vals are aliases copied from them, so each alias follows its source. The theme's
 * light colour scheme reads only the capitalised names.
 */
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
     * Same value as Navy but its own constant, so editing Navy leaves Ink unchanged.
     */
    val Ink = Color(0xFF0E2A47)
    val Subtle = Color(0xFF64748B)
    val Line = Color(0xFFE6E9EF)
    val Green = Color(0xFF16A34A)
    val Red = Color(0xFFDC2626)
    val Amber = Color(0xFFD97706)
    val Blue = Color(0xFF2563EB)

    // Nomi usati dalle schermate (JvmName: i getter coincidono con quelli dei nomi maiuscoli).
    @get:JvmName("navy") val navy = Navy
    @get:JvmName("navyDeep") val navyDeep = NavyDeep
    @get:JvmName("gold") val gold = Gold
    @get:JvmName("background") val background = Background
    @get:JvmName("card") val card = Card
    @get:JvmName("ink") val ink = Ink
    @get:JvmName("subtle") val subtle = Subtle
    @get:JvmName("line") val line = Line
    @get:JvmName("green") val green = Green
    @get:JvmName("red") val red = Red
    @get:JvmName("amber") val amber = Amber
    @get:JvmName("blue") val blue = Blue
    val primary = Navy; val accent = Gold; val light = Background
    val muted = Subtle; val onSurfaceVariant = Subtle; val gray400 = Subtle; val gray500 = Subtle
    val danger = Red; val destructive = Red
}
