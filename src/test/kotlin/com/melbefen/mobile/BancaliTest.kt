package com.melbefen.mobile

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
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

class BancaliTest : AppTest() {
    private fun quantity(text: String) = rule.onAllNodes(hasSetTextAction()).onFirst().run { performTextClearance(); performTextInput(text) }
    private fun menuOfNewest() {
        rule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Azioni movimento"))
        rule.onAllNodesWithContentDescription("Azioni movimento").onFirst().performClick()
    }
    private fun started() = waitUntil { shadowOf(app.get()).peekNextStartedActivity() != null }.let { shadowOf(app.get()).nextStartedActivity }

    @Test
    fun movementForAClientChangesTheBalanceThenEditDeleteStatementReminder() {
        signedIn()
        tap("Altro")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Bancali"))
        tap("Bancali")
        waitFor("Seleziona controparte")
        tap("Seleziona controparte")
        waitFor("Alfa Logistica"); tap("Alfa Logistica")
        // Seed for Alfa Logistica: 30 EPAL delivered, 12 picked up.
        waitFor("Totale")
        waitFor("+18")

        rule.onNodeWithContentDescription("Registra movimento").performClick()
        waitFor("Registra")
        quantity("5")
        press("Registra")
        waitFor("+23")

        menuOfNewest(); tap("Modifica")
        waitFor("Salva modifiche")
        quantity("7")
        press("Salva modifiche")
        waitFor("+25")

        menuOfNewest(); tap("Elimina")
        waitFor("Eliminare il movimento?"); tap("Elimina")
        waitFor("+18")

        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        press("Estratto conto")
        assertEquals("application/pdf", started().type)
        press("Sollecita")
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("wa.me", it.data?.host) }
    }
}
