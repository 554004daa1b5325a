/*
 * Drives the assistant chat screen under Robolectric against the stub backend: each test signs in,
 * opens the assistant, sends messages through ask and waits for the reply text to appear. ask
 * waits for the send button before typing, so the messages in one test go out one after another.
 * The expected counts depend on the records the stub workspace holds and on what earlier messages
 * in the same test changed.
 */
package com.melbefen.mobile

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {
    private fun openAssistant() {
        signedIn()
        rule.onNodeWithContentDescription("Assistente AI").performClick()
        waitFor("Scrivi un messaggio…")
    }

    private fun ask(text: String) {
        // The send button is back once the previous request is done.
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Invia").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Invia").performClick()
    }

    /**
     * Matches a substring because replies carry more text around the checked part, such as the
     * list of names after the count; the wait fails once 20 seconds pass without a match.
     */
    private fun waitForPart(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun askingGetsTheAnswer() {
        openAssistant()
        ask("Quanti clienti ho?")
        waitForPart("Hai 3 clienti: Alfa Logistica")
    }

    @Test
    fun confirmedActionCreatesTheRecordAndDismissedOneDoesNot() {
        openAssistant()
        ask("crea cliente Omega Trasporti")
        waitFor("Creare in clienti: Omega Trasporti")
        tap("Conferma")
        waitForPart("Fatto: creato")
        ask("crea autista Marco Neri")
        waitFor("Creare in autisti: Marco Neri")
        tap("Annulla")
        ask("clienti")
        // The expected 4 is the 3 clients from askingGetsTheAnswer plus the confirmed Omega
        // Trasporti; the driver count that follows shows the dismissed Marco Neri was not added.
        waitForPart("Hai 4 clienti")
        ask("autisti")
        waitForPart("Hai 2 autisti")
    }

    @Test
    fun voiceMessageIsAskedForRecordedTranscribedAndSent() {
        openAssistant()
        rule.onNodeWithContentDescription("Registra").performClick()
        val request = shadowOf(app.get()).lastRequestedPermission
        check(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        shadowOf(app.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission result is handed to the activity by hand, with the request's own code, so
        // the screen goes on to record.
        app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("Sto registrando…")
        // The recorder writes nothing under Robolectric: the recording is given its spoken words here.
        app.get().cacheDir.listFiles { f -> f.name.startsWith("voice") }!!.single().writeText("Quanti mezzi ho?")
        rule.onNodeWithContentDescription("Ferma registrazione").performClick()
        // The written text comes back as the user's message because the stub transcription reads a
        // text upload back as spoken words.
        waitFor("Quanti mezzi ho?")
        waitForPart("Hai 3 mezzi")
    }
}
