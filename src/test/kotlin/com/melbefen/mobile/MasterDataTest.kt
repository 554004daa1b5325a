/*
 * Runs the same search, create, edit and delete routine over clients, drivers and vendors reached
 * from the More tab. One parameterised helper takes each screen's labels and expected texts. It
 * relies on editable-field order: the list's search field is index 0 on the create sheet, while
 * the edit sheet's first field is index 0. The client test also checks a stage filter chip.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class MasterDataTest : AppTest() {
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * Retries scrolling to the row for up to 20 s, because it may not exist until the list has
     * loaded.
     */
    private fun scrollFind(text: String) = rule.waitUntil(20_000) {
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** From the More tab: search the list, create a record, open it, edit it, delete it. */
    private fun listCreateEditDelete(
        menu: String, seed: String, other: String, newButton: String, createLabel: String,
        values: List<String>, created: String, renamed: String, edited: String, deleteLabel: String,
    ) {
        signedIn()
        tab("Altro").performClick()
        scrollFind(menu)
        tap(menu)
        waitFor(seed)
        // Searching by the first word of [other] must hide [seed]; clearing the search restores
        // it.
        field(0).performTextInput(other.substringBefore(' '))
        gone(seed)
        waitFor(other)
        field(0).performTextClearance()
        waitFor(seed)

        tap(newButton)
        waitFor(createLabel)
        // Values fill the fields after the search at index 0, so two values go to fields 1 and 2.
        values.forEachIndexed { i, v -> field(i + 1).performTextInput(v) }
        press(createLabel)
        gone("Chiudi") // the sheet closes once the save returns
        scrollFind(created)
        tap(created)

        tap("Modifica")
        waitFor("Salva modifiche")
        // On the edit sheet, index 0 is the first form field, which gets [renamed].
        field(0).performTextClearance()
        field(0).performTextInput(renamed)
        press("Salva modifiche")
        gone("Chiudi")
        waitFor(edited)

        tap("Modifica")
        waitFor("Salva modifiche")
        press(deleteLabel)
        tap("Elimina")
        // The list is back, and the renamed record is gone after confirming deletion.
        waitFor(seed)
        gone(edited)
    }

    @Test
    fun clients() {
        listCreateEditDelete("Clienti", "Alfa Logistica", "Beta Alimentari S.r.l.", "Cliente", "Crea cliente",
            listOf("Gamma Trasporti"), "Gamma Trasporti", "Gamma Logistica", "Gamma Logistica", "Elimina cliente")
        // A stage chip keeps the clients in that stage.
        tap("Lead")
        // The seeded client in the Lead stage appears, and a client outside that stage disappears.
        waitFor("Gamma Tessile S.r.l.")
        gone("Alfa Logistica")
    }

    /**
     * Only the first name is renamed, so the row then shows the new first name with the old
     * surname.
     */
    @Test
    fun drivers() = listCreateEditDelete("Autisti", "Luca Bianchi", "Sara Conti", "Autista", "Crea autista",
        listOf("Paolo", "Neri"), "Paolo Neri", "Piero", "Piero Neri", "Elimina autista")

    @Test
    fun vendors() = listCreateEditDelete("Fornitori", "Officina Rossi", "Trasporti Verdi", "Fornitore", "Crea fornitore",
        listOf("Gommista Blu"), "Gommista Blu", "Gommista Azzurro", "Gommista Azzurro", "Elimina fornitore")
}
