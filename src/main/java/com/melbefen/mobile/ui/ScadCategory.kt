/*
 * Sorts deadlines into seven macro-categories and gives each category an Italian label. keyFor
 * keeps only the text before the first colon, trims it and matches it against fixed lists of
 * types. For example, "rca:2" becomes "rca" and lands in polizze. Null or unlisted types give
 * altro, except types starting with "equipment", which go to manutenzione_veicolo. label maps keys
 * back to text and falls back to "Altro".
 */
package com.melbefen.mobile.ui

/** Macro-categorie delle scadenze, ricavate dal tipo di scadenza. */
internal object ScadCategory {
    /**
     * Display sequence of the category keys; it holds every value keyFor can return, with altro
     * last.
     */
    val order = listOf(
        "polizze", "documenti_veicolo", "manutenzione_veicolo",
        "documenti_autista", "idoneita_autista", "conformita_azienda", "altro",
    )

    fun label(key: String): String = when (key) {
        "polizze" -> "Polizze e assicurazioni"
        "documenti_veicolo" -> "Documenti veicolo"
        "manutenzione_veicolo" -> "Manutenzione veicolo"
        "documenti_autista" -> "Documenti autista"
        "idoneita_autista" -> "Idoneità autista"
        "conformita_azienda" -> "Conformità azienda"
        else -> "Altro"
    }

    /** Usa solo la parte del tipo prima di ":". */
    fun keyFor(rawType: String?): String = when (val type = rawType.orEmpty().substringBefore(":").trim()) {
        "rca", "assistenza_stradale", "kasko", "furto_incendio", "cristalli", "eventi_naturali",
        "infortuni_conducente", "rct_trasportati", "merci_trasportate",
        "ritiro_patente", "tutela_legale", "spedizioniere", "cmr_vettoriale" -> "polizze"
        "revisione", "bollo", "revisione_mctc", "tachigrafo_revisione", "tachigrafo",
        "adr", "atp", "adr_certificate", "adr_certificato" -> "documenti_veicolo"
        "gomme", "tagliando", "estintori" -> "manutenzione_veicolo"
        "patente_b", "patente_c", "patente_d", "cqc", "carta_tachigrafo", "patente_ce",
        "adr_autista", "documento_identita", "patente" -> "documenti_autista"
        "visita_medica", "idoneita_psicofisica" -> "idoneita_autista"
        "durc", "albo_autotrasportatori", "fideiussione", "albo" -> "conformita_azienda"
        else -> if (type.startsWith("equipment")) "manutenzione_veicolo" else "altro"
    }
}
