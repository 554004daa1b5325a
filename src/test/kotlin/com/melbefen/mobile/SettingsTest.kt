/*
 * Checks that the profile name and fuel price persist across a restart, and that the assistant
 * switch is saved. Edits go through the settings pages reached from the More tab. Persistence is
 * checked by reading the values back after restart() and unlock(), or straight from the view
 * model.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

class SettingsTest : AppTest() {
    private fun openSettings(page: String) {
        tap("Altro")
        scrollTap("Impostazioni")
        tap(page)
    }

    @Test
    fun profileNameAndFuelPriceAreKeptAfterAReload() {
        signedIn()
        openSettings("Profilo")
        waitFor("Giulia Ferri")
        rule.onNode(hasSetTextAction() and hasText("Giulia Ferri")).performTextReplacement("Giulia Ferri Rossi")
        rule.onNodeWithText("Salva nome").performScrollTo().performClick()
        waitFor("Nome aggiornato.")
        tap("‹")
        tap("Azienda")
        waitFor("1.72")
        // The price is typed with a decimal comma; after reload it reads "1.8", so it was saved as
        // a number.
        rule.onNode(hasSetTextAction() and hasText("1.72")).performTextReplacement("1,80")
        rule.onNodeWithText("Salva prezzo").performScrollTo().performClick()
        waitFor("Prezzo aggiornato.")

        restart()
        // The lock is on by default, so a restart needs an unlock.
        unlock()
        openSettings("Profilo")
        waitFor("Giulia Ferri Rossi")
        tap("‹")
        tap("Azienda")
        waitFor("1.8")
    }

    @Test
    fun assistantSettingsAreSaved() {
        signedIn()
        openSettings("Assistente AI")
        waitFor("Azioni dell'assistente (creazione record)")
        // The last switch on the page; the click turns it off, since the saved value is checked to
        // be false.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.onNodeWithText("Salva").performScrollTo().performClick()
        waitFor("Impostazioni salvate.")
        // Loads the saved settings through the view model, not from the screen, inside
        // runBlocking.
        assertFalse(runBlocking { vm.loadAssistantSettings() }.actionsEnabled)
    }
}
