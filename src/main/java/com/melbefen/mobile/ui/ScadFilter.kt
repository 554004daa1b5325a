/*
 * Four urgency filters, each pairing a key with an Italian label shown to users.
 */
package com.melbefen.mobile.ui

/** Sottofiltri di urgenza delle scadenze. */
internal enum class ScadFilter(val key: String, val label: String) {
    ALL("all", "Tutte"),
    IMMINENT("imminent", "Imminenti"),
    CRITICAL("critical", "Critiche"),
    OVERDUE("overdue", "Scadute"),
}
