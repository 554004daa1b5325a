/*
 * Stores freshly fetched display prefs, and if fetching fails the previous value stays as it was.
 */
package com.melbefen.mobile

suspend fun AppViewModel.loadDisplayPrefs() {
    runCatching { displayPrefs.value = repo.displayPrefs() }
}
