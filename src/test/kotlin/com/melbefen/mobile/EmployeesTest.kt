/*
 * Exercises the employee screens: filtering by role, the create/edit/delete form, payslip upload,
 * signature requests and opening signed files. Choosing a file is simulated by writing it into the
 * cache directory and returning its file URI as the result of the picker request the app started.
 * Opening a document is checked through the next ACTION_VIEW intent and its URI. Form fields are
 * reached by position among all editable nodes, so the companion's indices depend on which screen
 * the sheet was opened from.
 */
package com.melbefen.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class EmployeesTest : AppTest() {
    /**
     * Waits for a seeded employee's row, so every test starts from a loaded list.
     */
    private fun openEmployees() {
        signedIn()
        tab("Altro").performClick()
        scrollTap("Dipendenti")
        waitFor("Anna Moretti")
    }

    /**
     * Substring match, because names and statuses appear inside longer row texts.
     */
    private fun shown(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }



    /** Answers the system file picker with a file (a file URI: Robolectric on Java 17 cannot close a provider's descriptor). */
    private fun pick(name: String) {
        val activity = app.get()
        // The content starts with a PDF header and ends with the file's name, so each picked file
        // differs.
        val uri = Uri.fromFile(File(activity.cacheDir, name).apply { writeText("%PDF-1.4 $name") })
        val request = shadowOf(activity).nextStartedActivityForResult
        // Checks that the pending request is a GET_CONTENT picker before answering it with
        // RESULT_OK.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The file opened last: an ACTION_VIEW on a FileProvider URI. */
    private fun opened(): Intent {
        // Peek does not consume the intent, so the wait can poll until a view intent is queued.
        waitUntil { shadowOf(app.get()).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The authority shows the file is shared through the app's FileProvider, not as a raw
        // path.
        return shadowOf(app.get()).nextStartedActivity.also { assertEquals("com.melbefen.mobile.fileprovider", it.data?.authority) }
    }

    @Test
    fun filtersTheListByRole() {
        openEmployees()
        tap("Ruolo")
        tap("Ufficio")
        gone("Luca Bianchi")
        rule.onNodeWithText("Anna Moretti").assertExists()
    }

    @Test
    fun createsEditsAndDeletesAnEmployee() {
        openEmployees()
        tap("Dipendente")
        waitFor("Nuovo dipendente")
        val fields = rule.onAllNodes(hasSetTextAction())
        // With the list's search field at 0, first and last name are at indices 5 and 6.
        fields[NOME].performTextInput("Marco")
        fields[NOME + 1].performTextInput("Neri")
        press("Crea dipendente")
        gone("Chiudi") // the sheet closes once the save returns
        // Once the sheet closes, index 0 is the list's search again; typing the first name narrows
        // the list so the new row is composed.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Marco")
        waitFor("Marco Neri")
        tap("Marco Neri")
        waitFor("Buste paga e documenti")
        tap("Modifica")
        waitFor("Modifica dipendente")
        // This edit sheet was opened from the detail, which has no search field, so Telefono is
        // index 2 rather than 3.
        rule.onAllNodes(hasSetTextAction())[TELEFONO].performTextInput("0299")
        // Notes are free text: a bullet in them is saved as typed.
        rule.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput("• turno notte")
        press("Salva modifiche")
        gone("Chiudi")
        waitFor("0299")
        waitFor("• turno notte")
        tap("Modifica")
        waitFor("Modifica dipendente")
        // Deletion lives on the edit sheet and asks for confirmation before the row goes.
        press("Elimina dipendente")
        waitFor("Eliminare questo dipendente?")
        tap("Elimina")
        gone("Marco Neri")
    }

    @Test
    fun uploadsAPayslipAndOpensIt() {
        openEmployees()
        tap("Anna Moretti")
        waitFor("Nessun documento in archivio.")
        press("Carica busta paga")
        pick("busta.pdf")
        shown("busta.pdf")
        // The row's open button: the only button beside the file name.
        rule.onNode(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasAnySibling(hasText("busta.pdf"))).performScrollTo().performClick()
        // The last path segment is the name the file was picked under.
        assertEquals("busta.pdf", opened().data?.lastPathSegment)
    }

    @Test
    fun sendsASignatureRequestDownloadsItsEvidenceAndCancelsIt() {
        openEmployees()
        tap("Anna Moretti")
        waitFor("Nessuna richiesta di firma.")
        press("Invia in firma")
        waitFor("Nuova richiesta di firma")
        press("Carica un nuovo documento")
        pick("contratto.pdf")
        shown("contratto.pdf")
        press("Invia richiesta")
        gone("Chiudi")
        shown("In attesa di firma")
        scrollTap("Evidenza") // a chip in a row that scrolls sideways
        // Only the prefix is fixed; the rest of the evidence file name is not checked.
        assertTrue(opened().data?.lastPathSegment!!.startsWith("evidenza-"))
        // Reached with scrollTap like the chip above, then confirmed in a dialog.
        scrollTap("Annulla")
        waitFor("Annullare la richiesta di firma?")
        tap("Annulla richiesta")
        shown("Annullata")
    }

    @Test
    fun opensASignedDocument() {
        openEmployees()
        tap("Luca Bianchi")
        waitFor("Firmato")
        scrollTap("Firmato")
        // The seeded signed request sr-1 serves its file under this name.
        assertEquals("firmato-sr-1.pdf", opened().data?.lastPathSegment)
    }

    /**
     * Indices into rule.onAllNodes(hasSetTextAction()). On the create sheet: search 0, Matricola
     * 1, Codice fiscale 2, Telefono 3, Email 4, so Nome is 5 and Cognome NOME + 1 = 6.
     */
    private companion object {
        // Editable fields in order: the list's search (none on the detail), then the form's
        // Matricola, Codice fiscale, Telefono, Email, Nome, Cognome.
        const val NOME = 5
        /**
         * Counted without the search field, as on the sheet opened from the detail: Matricola 0,
         * Codice fiscale 1, Telefono 2.
         */
        const val TELEFONO = 2
    }
}
