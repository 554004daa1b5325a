/*
 * Walks the issued-invoice, received-invoice and payment-schedule screens: it toggles paid state,
 * opens a PDF, deletes an invoice and changes a received invoice's status. Each list opens on the
 * current year. So before looking for a seeded invoice, the test reads that invoice's issue date
 * from the stub and switches the year selector. [shown] records the selected year, so the selector
 * is tapped only when the year actually changes.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melbefen.stubs.str
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FattureTest : AppTest() {
    /** The small screen composes only the first items of a list: scroll until [text] is there. */
    private fun seen(text: String) = waitUntil { runCatching { scrollTo(text) }.isSuccess }

    /** The year the list shows. */
    private var shown = ""

    /** Shows the year that the seed's invoice [id] of [kind] was issued in (the seed follows today). */
    private fun yearOf(id: String, kind: String = "invoices") {
        // The first four characters of the stored issue date are its year.
        val year = stub.workspaces.getValue("ws-nord").get(kind, id)!!.str("issueDate")!!.take(4)
        // The selector is opened through the label of the year now shown, then the wanted year is
        // picked; when they are equal nothing is tapped.
        if (year != shown) { tap(shown); tap(year) }
        shown = year
    }

    /** Waits for a list of invoices, which opens on the current year. */
    private fun listShown() {
        waitFor("Anno")
        // Every opening of a list starts on the current year, whatever was picked before, so
        // [shown] is reset here.
        shown = LocalDate.now().year.toString()
    }

    @Test
    fun issuedReceivedAndSchedule() {
        signedIn()
        tab("Altro").performClick()
        seen("Fatture")
        press("Fatture")

        tap("Fatture emesse")
        listShown()
        yearOf("inv-1")
        waitFor("Fattura 12")
        tap("Fattura 12")
        seen("Segna pagata oggi")
        press("Segna pagata oggi")
        seen("Segna come non pagata")
        press("Segna come non pagata")
        seen("Segna pagata oggi")
        press("Apri PDF")
        waitUntil { shadowOf(app.get().application).peekNextStartedActivity() != null }
        // Only the MIME type is checked; the action is not.
        assertEquals("application/pdf", shadowOf(app.get().application).nextStartedActivity.type)
        seen("Elimina documento")
        press("Elimina documento")
        tap("Elimina")
        // After the delete the list reopens on the current year, so [shown] is reset before
        // inv-2's year is selected.
        listShown()
        yearOf("inv-2")
        waitFor("Fattura 13")
        // The deleted invoice must be absent even in the year that shows its neighbour.
        gone("Fattura 12")

        yearOf("inv-3")
        waitFor("Fattura 41")
        // Switching to inv-3's year hides the previous year's invoice.
        gone("Fattura 13")

        back()
        waitFor("Fatture ricevute")
        tap("Fatture ricevute")
        listShown()
        yearOf("ri-1", "received-invoices")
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
        // Checked once, without waiting, after the invoice that is due is already visible.
        assertTrue(rule.onAllNodes(hasText("Fattura 41")).fetchSemanticsNodes().isEmpty())
    }
}
