package com.melbefen.mobile.ui

/**
 * Controparte: fornitore ("vendor") oppure cliente.
 */
internal data class PalCounterparty(val type: String, val id: String, val name: String) {
    /**
     * Any type other than "vendor", even empty or unknown, gets "Cliente".
     */
    val typeLabel: String get() = if (type == "vendor") "Fornitore" else "Cliente"
}
