/*
 * Drives the vehicle list and detail: the seed vehicle FG123AB's maintenance, cash and insurance
 * sections, adding, changing and removing a maintenance entry, and creating, editing and deleting
 * a vehicle. It also checks that a vehicle without a plate is refused. Form fields are reached by
 * their index among editable nodes. scrollFind retries a scroll of the single scrollable container
 * for up to 20 seconds, so rows that arrive after the screen opens can still be reached.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class VehiclesTest : AppTest() {
    /**
     * Picks the [i]-th editable field in tree order, so the indexes below depend on the form's
     * layout.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun scrollFind(text: String) = rule.waitUntil(20_000) {
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun openVehicle() {
        signedIn()
        tab("Mezzi").performClick()
        waitFor("FG123AB")
        tap("FG123AB")
        // The detail counts as open once its seeded maintenance row can be reached.
        scrollFind("Tagliando 175.000 km")
    }

    @Test
    fun detailShowsMaintenanceCashAndInsurance() {
        openVehicle()
        scrollFind("Di proprietà")
        scrollFind("Cassa del mezzo")
        scrollFind("Tagliando FG123AB")
        scrollFind("rca · Assicurazioni Generali")
    }

    @Test
    fun addEditAndDeleteAMaintenanceEntry() {
        openVehicle()
        scrollFind("+ Aggiungi")
        tap("+ Aggiungi")
        waitFor("Nuovo intervento")
        // Field 0 of the new entry form takes the description that the list shows.
        field(0).performTextInput("Cambio gomme")
        press("Salva")
        gone("Nuovo intervento")
        scrollFind("Cambio gomme")
        // The newest entry comes first.
        rule.onAllNodesWithContentDescription("Modifica")[0].performClick()
        waitFor("Modifica intervento")
        field(0).performTextClearance()
        field(0).performTextInput("Cambio gomme anteriori")
        press("Salva")
        gone("Modifica intervento")
        scrollFind("Cambio gomme anteriori")
        rule.onAllNodesWithContentDescription("Elimina")[0].performClick()
        tap("Elimina")
        gone("Cambio gomme anteriori")
        waitFor("Tagliando 175.000 km")
    }

    @Test
    fun createEditAndDeleteAVehicle() {
        signedIn()
        tab("Mezzi").performClick()
        waitFor("Mezzo")
        tap("Mezzo")
        field(0).performTextInput("AB123CD")
        press("Crea mezzo")
        // A new vehicle is not in the list yet when the save returns: the Vehicles tab opens.
        scrollFind("AB123CD")
        tap("AB123CD")
        waitFor("Marca / modello")
        tap("Modifica")
        waitFor("Salva modifiche")
        // Indexes 2 and 3 are the make and model fields; the detail then shows the two values
        // joined by a space.
        field(2).performTextInput("Volvo")
        field(3).performTextInput("AB")
        // Consumption (L/100km) with a decimal comma, as typed in Italy, is saved as a number.
        field(11).performScrollTo().performTextInput("12,5")
        press("Salva modifiche")
        waitFor("Volvo AB")
        tap("Modifica")
        // Reopening the form shows the consumption written with a point, which confirms it was
        // stored as a number.
        waitFor("12.5")
        press("Annulla")
        scrollFind("Elimina mezzo")
        tap("Elimina mezzo")
        tap("Elimina")
        waitFor("FG123AB")
        gone("AB123CD")
    }

    @Test
    fun aVehicleWithoutPlateIsRefused() {
        signedIn()
        tab("Mezzi").performClick()
        waitFor("Mezzo")
        tap("Mezzo")
        // Saving with every field left blank must bring up the message for the missing plate.
        press("Crea mezzo")
        waitFor("Compila Targa")
    }
}
