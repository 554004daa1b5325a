/*
 * Covers the rentals, geolocation, tachograph and mail screens, each reached by signing in,
 * opening More and scrolling to its entry. Rentals go through create, edit, delete and the status
 * filters. Geolocation checks the request stored in the backend stub and the retry message when a
 * repeated request is refused. Tachograph records downloads from the first and the last Registra
 * row, and mail checks that the page loaded into the embedded WebView changes after a reload.
 * MainLooperToast is applied only to the tachograph test, where the sheet raises a Toast from a
 * thread without a looper.
 */
package com.melbefen.mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import com.melbefen.stubs.str
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Rentals, geolocation, tachograph and mail, each opened from the More tab. */
class ToolsTest : AppTest() {
    /**
     * Picks the [i]-th editable text field in tree order, so the indexes shift if a form gains or
     * loses a field before the one wanted.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    private fun open(menu: String) {
        signedIn()
        tab("Altro").performClick()
        // Waits up to 20 seconds for the list to scroll to [menu]; a failed scroll counts as not
        // yet and is tried again.
        rule.waitUntil(20_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(menu)) }.isSuccess }
        press(menu)
    }

    @Test
    fun rentals() {
        open("Noleggi")
        waitFor("NOL-2026-0001")
        tap("Noleggio")
        waitFor("Crea noleggio")
        field(1).performTextInput("NOL-PROVA-1")
        // Both pickers read "Seleziona…", so index 1 picks the second one, which offers the plate
        // FG123AB.
        rule.onAllNodes(hasText("Seleziona…"))[1].performScrollTo().performClick()
        tap("FG123AB")
        press("Crea noleggio")
        // The sheet's Chiudi disappearing marks the save as finished before the list is checked.
        gone("Chiudi")
        waitFor("NOL-PROVA-1")

        tap("NOL-PROVA-1")
        waitFor("Modifica")
        tap("Modifica")
        waitFor("Salva modifiche")
        field(0).performTextClearance()
        field(0).performTextInput("NOL-PROVA-2")
        press("Salva modifiche")
        gone("Chiudi")
        waitFor("NOL-PROVA-2")
        tap("Modifica")
        waitFor("Elimina noleggio")
        // The delete button first asks for confirmation, and the plain Elimina button confirms it.
        press("Elimina noleggio")
        waitFor("Elimina")
        tap("Elimina")
        waitFor("NOL-2026-0001")
        gone("NOL-PROVA-2")

        // With only Concluso chosen no contract is left. Tapping Concluso again clears it before
        // In corso brings the seed rental back.
        tap("Stato")
        waitFor("Concluso")
        tap("Concluso")
        waitFor("Nessun contratto per i filtri scelti.")
        tap("Concluso")
        tap("In corso")
        waitFor("NOL-2026-0001")
    }

    @Test
    fun geo() {
        open("Geolocalizzazione")
        press("Collega il GPS")
        waitFor("Richiesta inviata")
        scrollTo("FG123AB")
        // The single waitlist record in workspace ws-nord must name the GPS feature.
        assertEquals("geolocalizzazione.gps", stub.workspaces.getValue("ws-nord").all("waitlist").single().str("feature"))
        // Opened again, a second request is answered false: the retry message shows.
        back()
        seek("Geolocalizzazione")
        press("Geolocalizzazione")
        press("Collega il GPS")
        waitFor("Invio non riuscito, riprova.")
    }

    @Test
    @Config(shadows = [MainLooperToast::class])
    fun tachograph() {
        open("Tachigrafo")
        // The rows arrive after the screen opens, so the scroll to MEZZI is retried until it
        // succeeds.
        waitUntil { runCatching { scrollTo("MEZZI") }.isSuccess }
        registra(0)
        waitFor("OK · PROSSIMO TRA 90 GG")
        scrollTo("ALERT IN ARRIVO")
        // The last Registra node, found after scrolling to the alerts, is expected to report its
        // next download 28 days ahead, while the first row reports 90 days.
        registra(rule.onAllNodes(hasText("Registra")).fetchSemanticsNodes().size - 1)
        waitFor("OK · PROSSIMO TRA 28 GG")
    }

    @Test
    fun mail() {
        open("Posta")
        waitFor("Attiva la casella aziendale")
        field(0).performTextClearance()
        field(0).performTextInput("Alfa Logistica")
        press("Crea la mia casella")
        // Waits until the WebView holds a page carrying the embed access fragment, then keeps that
        // page to compare against after the reload.
        waitUntil { mailPage()?.contains("https://app.webmail.example/embed#access=") == true }
        val first = mailPage()
        rule.onNodeWithContentDescription("Ricarica posta").performClick()
        // The reload must load a page different from the first one, not the same page again.
        waitUntil { mailPage().let { it != null && it != first } }
    }

    /** The page the Posta WebView was given, once it stands in the activity. */
    private fun mailPage(v: View = app.get().window.decorView): String? =
        (v as? WebView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { mailPage(it) }

    /** Records today's download from the [i]-th row's "Registra". */
    private fun registra(i: Int) {
        // The index counts every Registra node in tree order, as returned by onAllNodes.
        rule.onAllNodes(hasText("Registra"))[i].performClick()
        // Other nodes may share the text, so hasClickAction picks out the button that confirms the
        // download.
        rule.onNode(hasText("Registra scarico") and hasClickAction()).performClick()
        gone("Chiudi")
    }
}

/** The compose test dispatcher resumes the sheet's coroutine on the network thread, which has no looper for its Toast. */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    /**
     * Shadows Toast's looper lookup: a given looper is kept, and null falls back to the main
     * looper, so the Toast can be built off a looper thread.
     */
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.getMainLooper()
}
