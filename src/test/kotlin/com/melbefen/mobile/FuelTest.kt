/*
 * Takes the fuel screen through a tank's life: create a tank, record a delivery into it, refuel a
 * vehicle from the preselected seeded tank, read that tank's history and delete the new tank.
 * Fields are addressed by position among editable nodes. Checks read the formatted "Gasolio · x L
 * su y L" summary, so each step's figures follow from the step before.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class FuelTest : AppTest() {
    /**
     * Index among all editable nodes on screen at the time of the call.
     */
    private fun field(i: Int, text: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(text)
    /** The last node showing [text]: the new tank's card, or the open picker's row. */
    private fun last(text: String) = rule.onAllNodesWithText(text).onLast().run { runCatching { performScrollTo() }; performClick() }


    @Test
    fun createAndFillATankRefuelAVehicleThenHistoryAndDelete() {
        signedIn()
        tap("Altro")
        // Scrolls the More list until the row is composed before it is tapped.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Carburante"))
        tap("Carburante")
        waitFor("Cisterna sede")

        tap("Nuovo"); waitFor("Nuova cisterna"); tap("Nuova cisterna")
        waitFor("Crea cisterna")
        field(0, "Cisterna test"); field(1, "1000"); field(2, "100"); field(3, "300")
        press("Crea cisterna")
        gone("Crea cisterna")
        // Fields 1 and 2 show up as capacity and stock, with a dot as thousands separator: 1000
        // becomes "1.000".
        waitFor("Gasolio · 100 L su 1.000 L")
        seek("SCORTA BASSA")

        last("Carica"); waitFor("Registra carico")
        field(0, "200")
        press("Registra carico")
        // 100 L plus the 200 L delivery gives 300 L.
        waitFor("Gasolio · 300 L su 1.000 L")

        // Back to the top of the list, where the "Nuovo" button is.
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        tap("Nuovo"); waitFor("Rifornimento mezzo"); tap("Rifornimento mezzo")
        waitFor("Registra rifornimento")
        // The first placeholder dropdown on the refuel form is the vehicle.
        rule.onAllNodesWithText("Seleziona…")[0].performClick()
        waitFor("FG123AB"); last("FG123AB")
        field(0, "450")
        press("Registra rifornimento")
        gone("Registra rifornimento")
        // The first tank is preselected: seed 6000 L filled, 400 L drawn, now 450 L more.
        seek("Gasolio · 5.150 L su 9.000 L")

        // The first "Storico" belongs to the seeded tank refuelled above.
        rule.onAllNodesWithText("Storico").onFirst().performClick()
        waitFor("giacenza 5.150 L")
        tap("‹")
        seek("Cisterna test")
        // Both taps hit the last "Elimina": first the new tank's card, then the confirmation
        // dialog's button.
        last("Elimina"); waitFor("Eliminare Cisterna test?"); last("Elimina")
        gone("Cisterna test")
    }
}
