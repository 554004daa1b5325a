package com.melbefen.mobile.ui

import androidx.compose.ui.graphics.Color
import com.melbefen.mobile.ui.theme.Brand

// ── Helper UI ────────────────────────────────────────────────────────────────

/** Indirizzo su una riga, "via, CAP città, (prov)" — null se vuoto. */
private fun addr(street: String?, zip: String?, city: String?, province: String?): String? {
    // Blank zip or city is dropped, so "20100" plus "Milano" gives "20100 Milano" and two blanks
    // give "", skipped below.
    val city2 = listOfNotNull(zip?.takeIf { it.isNotBlank() }, city?.takeIf { it.isNotBlank() })
        .joinToString(" ")
    // Yields e.g. "Via Roma 1, 20100 Milano, (MI)"; all parts blank gives "", returned as null.
    return listOfNotNull(street?.takeIf { it.isNotBlank() },
        city2.takeIf { it.isNotBlank() },
        province?.takeIf { it.isNotBlank() }?.let { "($it)" })
        .joinToString(", ").takeIf { it.isNotBlank() }
}

val CLIENT_PIPELINE_STAGES: List<Triple<String, String, Color>> = listOf(
    Triple("lead", "Lead", Brand.Blue),
    Triple("active", "Attivo", Brand.Green),
    Triple("at_risk", "A rischio", Brand.Amber),
    Triple("lost", "Perso", Brand.Red),
    Triple("inactive", "Inattivo", Brand.Subtle),
)

/**
 * Status code maps to label and colour; an unlisted code looks up as null.
 */
private val DRIVER_STATUS: Map<String, Pair<String, Color>> = mapOf(
    "active" to ("Attivo" to Brand.Green),
    "sick_leave" to ("Malattia" to Brand.Amber),
    "vacation" to ("Ferie" to Brand.Blue),
    "terminated" to ("Cessato" to Brand.Red),
    "inactive" to ("Inattivo" to Brand.Subtle),
)
