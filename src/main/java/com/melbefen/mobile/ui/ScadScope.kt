package com.melbefen.mobile.ui

/** Ambiti delle scadenze: mezzi / autisti / azienda. */
internal enum class ScadScope(val key: String, val label: String) {
    /**
     * key is the lowercase code; label is the Italian text.
     */
    VEHICLE("vehicle", "Mezzi"),
    DRIVER("driver", "Autisti"),
    ORGANIZATION("organization", "Azienda"),
}
