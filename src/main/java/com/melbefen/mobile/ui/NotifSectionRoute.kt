/*
 * Drops any query string, splits the path on '/', and returns the first segment found in the known
 * section set; for example, "/mezzi/5?x=1" gives "mezzi".
 */
package com.melbefen.mobile.ui

private val NOTIF_SECTIONS = setOf(
    "viaggi", "scadenze", "mezzi", "clienti", "autisti", "fornitori",
    "dipendenti", "cassa", "ddt", "bancali", "mandati", "magazzino",
)

/** Sezione dell'app a cui punta il link di una notifica ("/viaggi/123" -> "viaggi"); null se nessuna. */
fun notifSectionRoute(linkUrl: String?): String? =
    linkUrl?.substringBefore('?')?.split('/')?.firstOrNull { it in NOTIF_SECTIONS }
