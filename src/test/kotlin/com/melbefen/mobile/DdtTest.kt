/*
 * Drives the delivery-note (DDT) and transport-mandate screens end to end through the Compose UI
 * and checks each step against the backend stub's workspace records. Both tests follow one order:
 * open the list from the More tab, create a record through its form, then find that record in the
 * stub by an id other than the seeded one. They then edit or sign it, open its PDF and delete it.
 * Fields are found by their visible labels, and the intents the app starts are read and answered
 * through Robolectric shadows. Each step therefore waits for the UI or the stub before the next
 * step reads it.
 */
package com.melbefen.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melbefen.stubs.str
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** DDT (job 29) and transport mandates (job 30), from the "Altro" menu. */
@Config(qualifiers = "h2400dp")
class DdtTest : AppTest() {
    /**
     * A getter, so the workspace is looked up in stub.workspaces on every use instead of being
     * held from construction.
     */
    private val ws get() = stub.workspaces["ws-nord"]!!

    /**
     * Both tests start here, so signing in always happens before the More tab is opened.
     */
    private fun openFromMore(row: String) {
        signedIn()
        tab("Altro").performClick()
        scrollTap(row)
    }

    /** Types into the [nth] text field labelled [label] (the field follows its label). */
    private fun typeInto(label: String, text: String, nth: Int = 0) {
        // Every editable field plus every node showing the label, in tree order, so a label and
        // the field after it sit next to each other.
        val nodes = rule.onAllNodes(hasSetTextAction() or hasText(label))
        val all = nodes.fetchSemanticsNodes()
        // Keeps the indices whose text equals the label exactly; [nth] chooses among repeated
        // labels, so with two item rows nth = 1 selects the second row's label.
        val at = all.indices.filter { i -> all[i].config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }[nth]
        // Relies on the field being the node right after its label in that combined list: a label
        // at index 3 means the field at index 4. It is scrolled into view first because the form
        // can run past the screen.
        nodes[at + 1].performScrollTo().performTextInput(text)
    }


    /**
     * Opens the [nth] dropdown that still shows the placeholder, then taps the last node with
     * [option], which is the open menu's row rather than any earlier text. A filled dropdown stops
     * matching the placeholder, so the mandate test can call pick(1, …) twice and fill two
     * different dropdowns.
     */
    private fun pick(nth: Int, option: String) {
        rule.onAllNodesWithText("Seleziona…")[nth].performClick()
        rule.onAllNodesWithText(option).onLast().performClick()
    }

    /**
     * Idling the main looper inside the condition lets queued main-thread work, such as starting
     * the viewer, run between polls.
     */
    private fun assertPdfOpened() {
        // The stand-in draws the PDF on first use: allow it more time than a list load.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app.get().application).peekNextStartedActivity() != null }
        val intent = shadowOf(app.get().application).nextStartedActivity
        // Action and MIME type are compared as one pair, so a failure reports both.
        assertEquals(Intent.ACTION_VIEW to "application/pdf", intent.action to intent.type)
    }

    @Test
    fun ddtCreateSearchEditPdfUnloadDelete() {
        openFromMore("DDT")
        waitFor("DDT-2026-0001")
        // Several nodes read exactly "DDT"; requiring a click action picks the button that opens
        // the new-note form.
        rule.onNode(hasText("DDT") and hasClickAction()).performClick()
        waitFor("Nuovo DDT")
        pick(0, "Alfa Logistica")
        typeInto("Descrizione articolo", "Pallet acqua")
        // Adds a second item row, which brings a second "Descrizione articolo" label, hence nth =
        // 1 on the next line.
        press("Aggiungi riga")
        typeInto("Descrizione articolo", "Casse vino", 1)
        press("Crea DDT")
        // The new note is the only one whose id is not the seeded ddt-1. It is a lambda so that
        // each call re-reads the stub and sees later edits.
        val created = { ws.all("ddts").firstOrNull { it.str("id") != "ddt-1" } }
        waitUntil { created() != null }
        // The number is assigned on creation, so it is read back from the stub instead of being
        // predicted.
        val number = created()!!.str("ddtNumber")!!
        assertEquals("Alfa Logistica S.p.A.", created()!!.str("recipientName"))

        typeInto("Cerca DDT, cliente…", number)
        // The new number must show outside the search field itself, which also holds it.
        waitUntil { rule.onAllNodes(hasText(number) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Filtering is complete only once the seeded note's row disappears, allowing up to 20 s.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("DDT-2026-0001").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText(number) and !hasSetTextAction()).performClick()
        tap("Modifica DDT")
        // The second row is found by the text it holds, because after creation its label no longer
        // gives a stable index.
        rule.onNode(hasSetTextAction() and hasText("Casse vino")).performTextReplacement("Casse vino rosso")
        press("Salva DDT")
        // items is a list of rows, so it is checked as JSON text containing the new description.
        waitUntil { created()!!["items"].toString().contains("Casse vino rosso") }
        waitFor("Casse vino rosso")

        tap("Apri PDF")
        assertPdfOpened()

        tap("Scarico con foto")
        tap("Scegli dalla libreria")
        // The image is written before the picker's result is delivered, so the URI already points
        // at a readable PNG; a 4×4 bitmap is enough.
        val photo = File(app.get().cacheDir, "scarico.png")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The library request started by the previous tap; it is answered with the file URI as if
        // a photo had been chosen.
        val pickIntent = shadowOf(app.get()).nextStartedActivityForResult
        shadowOf(app.get()).receiveResult(pickIntent.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("Scegli un'altra foto")
        rule.onNode(hasSetTextAction() and hasText("Es. consegnato al magazzino, ricevuto da…")).performTextInput("Ricevuto da Mario")
        press("Conferma scarico")
        // Both the note and a stored photo URL are required before the delivered status is looked
        // for on screen.
        waitUntil { created()!!.str("unloadNote") == "Ricevuto da Mario" && created()!!.str("unloadPhotoUrl") != null }
        waitFor("Consegnato")

        tap("Elimina DDT")
        tap("Elimina")
        // Deletion is checked by the number captured earlier, since the lambda above would now
        // find nothing.
        waitUntil { ws.all("ddts").none { it.str("ddtNumber") == number } }
        waitFor("Cerca DDT, cliente…")
    }

    @Test
    fun mandateCreateSendSignPdfDelete() {
        openFromMore("Mandati")
        waitFor("MT-2026-0001")
        tap("Mandato")
        waitFor("Nuovo mandato")
        pick(1, "Trasporti Verdi")
        pick(1, "Alfa Logistica")
        typeInto("Indirizzo", "Via Mecenate 76, Milano")
        // Two fields share the "Indirizzo" label; nth = 1 fills the second.
        typeInto("Indirizzo", "Via Appia 1, Roma", 1)
        typeInto("Prezzo (€)", "650")
        press("Crea mandato")
        // As with notes, the created mandate is the one whose id differs from the seeded mt-1.
        val created = { ws.all("mandates").firstOrNull { it.str("id") != "mt-1" } }
        waitUntil { created() != null }
        // The price may come back as 650 or 650.0, so a trailing ".0" is dropped before comparing;
        // vendorId ven-2 confirms which carrier the first pick chose.
        assertEquals("ven-2" to "650", created()!!.str("vendorId") to created()!!.str("price")!!.removeSuffix(".0"))
        val number = created()!!.str("number")!!

        waitFor(number)
        tap(number)
        tap("Invia per firma")
        tap("Invia")
        waitFor("Mandato inviato a trasportiverdi@pec.example.")
        tap("Segna come firmato")
        // str returns the JSON value as text, so the boolean is compared as "true".
        waitUntil { created()!!.str("signed") == "true" }
        waitFor("Segna come da firmare")

        tap("Apri PDF")
        assertPdfOpened()

        tap("Elimina mandato")
        tap("Elimina")
        waitUntil { ws.all("mandates").none { it.str("number") == number } }
        waitFor("MT-2026-0001")
    }
}
