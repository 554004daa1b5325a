package com.melbefen.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FattureTest : AppTest() {
    /** The small screen composes only the first items of a list: scroll until [text] is there. */
    private fun seen(text: String) = waitUntil { runCatching { scrollTo(text) }.isSuccess }

    @Test
    fun issuedReceivedAndSchedule() {
        signedIn()
        tab("Altro").performClick()
        seen("Fatture")
        press("Fatture")

        tap("Fatture emesse")
        waitFor("Fattura 12")
        tap("Fattura 12")
        seen("Segna pagata oggi")
        press("Segna pagata oggi")
        seen("Segna come non pagata")
        press("Segna come non pagata")
        seen("Segna pagata oggi")
        press("Apri PDF")
        waitUntil { shadowOf(app.get().application).peekNextStartedActivity() != null }
        assertEquals("application/pdf", shadowOf(app.get().application).nextStartedActivity.type)
        seen("Elimina documento")
        press("Elimina documento")
        tap("Elimina")
        waitFor("Fattura 13")
        gone("Fattura 12")

        tap("${java.time.LocalDate.now().year}")
        tap("2025")
        waitFor("Fattura 41")
        gone("Fattura 13")

        back()
        waitFor("Fatture ricevute")
        tap("Fatture ricevute")
        waitFor("Officina Rossi di Paolo Rossi")
        tap("Officina Rossi di Paolo Rossi")
        waitFor("Da verificare")
        press("Da verificare")
        tap("Contestata")
        gone("Da verificare")
        waitFor("Contestata")

        back()
        waitFor("Anno")
        back()
        waitFor("Scadenzario")
        tap("Scadenzario")
        waitFor("Fattura 13")
        assertTrue(rule.onAllNodes(hasText("Fattura 41")).fetchSemanticsNodes().isEmpty())
    }
}
