/*
 * Four urgency levels, each pairing an Italian display label with a brand theme color.
 */
package com.melbefen.mobile.ui

import androidx.compose.ui.graphics.Color
import com.melbefen.mobile.ui.theme.Brand

enum class Urgency(val label: String, val color: Color) {
    OVERDUE("Scaduta", Brand.red),
    CRITICAL("Critica", Brand.amber),
    SOON("In arrivo", Brand.blue),
    OK("OK", Brand.green)
}
