package com.melbefen.mobile.ui

import androidx.compose.ui.unit.dp

/**
 * Dimensioni e spaziature di riferimento.
 */
object Dim {
    /**
     * All values are dp, so they scale with screen density; screenPad and cardPad are kept
     * separate although equal.
     */
    val screenPad = 16.dp
    val cardPad = 16.dp
    val listGap = 12.dp        // spazio tra elementi in elenchi / card
    val sectionGap = 16.dp     // spazio tra sezioni di un form
    val fieldGap = 4.dp        // spazio tra un campo e l'elemento sotto
    val fieldHeight = 48.dp    // altezza standard dei campi

    val radiusCard = 16.dp
    val radiusButton = 14.dp
    val radiusField = 12.dp
    val radiusSheet = 20.dp
}
