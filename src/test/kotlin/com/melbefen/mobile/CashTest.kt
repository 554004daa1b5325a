package com.melbefen.mobile

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CashTest : AppTest() {
    /** Text field [i] of the movement sheet: amount, description, document number, name, notes come last on screen. */
    private fun type(i: Int, text: String) = rule.onAllNodes(hasSetTextAction()).run { get(fetchSemanticsNodes().size - 5 + i) }
        .run { performTextClearance(); performTextInput(text) }

    private fun top() = rule.onNode(hasScrollAction()).performScrollToIndex(0)

    @Test
    fun incomeAndExpenseMakeTheSummaryThenFilterExportEditDelete() {
        signedIn()
        tap("Altro")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Cassa"))
        tap("Cassa")
        seek("Tagliando FG123AB")
        press("Movimento"); waitFor("Entrata"); tap("Entrata")
        type(0, "500"); type(1, "Incasso test")
        press("Crea movimento")
        seek("Incasso test")
        top(); press("Movimento"); waitFor("Crea movimento")
        type(0, "120"); type(1, "Spesa test")
        press("Crea movimento")
        seek("Spesa test")
        top()
        // Seed: income 1708, expense 829.60.
        waitFor("€ 2.208,00"); waitFor("€ 949,60"); waitFor("€ 1.258,40")

        rule.onNode(hasText("Uscite") and hasClickAction()).performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Incasso test").fetchSemanticsNodes().isEmpty() }
        tap("Tutti")

        rule.onNodeWithContentDescription("Esporta").performClick()
        tap("Esporta CSV")
        rule.waitUntil(20_000) { shadowOf(app.get()).peekNextStartedActivity() != null }
        assertEquals("text/csv", shadowOf(app.get()).nextStartedActivity.type)

        seek("Spesa test")
        tap("Spesa test")
        tap("Modifica"); waitFor("Salva modifiche")
        type(0, "150")
        press("Salva modifiche")
        waitFor("− € 150,00")
        tap("Modifica"); waitFor("Elimina movimento")
        press("Elimina movimento")
        waitFor("Elimina"); tap("Elimina")
        seek("Incasso test")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Spesa test").fetchSemanticsNodes().isEmpty() }
    }
}
