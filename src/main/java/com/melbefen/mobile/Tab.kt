/*
 * Lists the app sections, each with the Italian label shown for it.
 */
package com.melbefen.mobile

enum class Tab(val label: String) {
    HOME("Home"),
    TRIPS("Viaggi"),
    VEHICLES("Mezzi"),
    EXPIRATIONS("Scadenze"),
    MORE("Altro"),
}
