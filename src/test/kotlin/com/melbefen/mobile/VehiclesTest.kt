package com.melbefen.mobile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class VehiclesTest : AppTest() {
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun openVehicle() {
        signedIn()
        tap("Mezzi")
        waitFor("FG123AB")
        tap("FG123AB")
        waitFor("Tagliando 175.000 km")
    }

    @Test
    fun detailShowsMaintenanceCashAndInsurance() {
        openVehicle()
        scrollTo("Tagliando FG123AB")
        waitFor("Cassa del mezzo")
        scrollTo("Assicurazioni")
        waitFor("rca · Assicurazioni Generali")
    }

    @Test
    fun addEditAndDeleteAMaintenanceEntry() {
        openVehicle()
        scrollTo("+ Aggiungi")
        tap("+ Aggiungi")
        waitFor("Nuovo intervento")
        field(0).performTextInput("Cambio gomme")
        tap("Salva")
        waitFor("Cambio gomme")
        // The newest entry comes first.
        rule.onAllNodesWithContentDescription("Modifica")[0].performClick()
        waitFor("Modifica intervento")
        field(0).performTextClearance()
        field(0).performTextInput("Cambio gomme anteriori")
        tap("Salva")
        waitFor("Cambio gomme anteriori")
        rule.onAllNodesWithContentDescription("Elimina")[0].performClick()
        tap("Elimina")
        gone("Cambio gomme anteriori")
    }

    @Test
    fun createEditAndDeleteAVehicle() {
        signedIn()
        tap("Mezzi")
        tap("Mezzo")
        waitFor("Crea mezzo")
        field(0).performTextInput("AB123CD")
        tap("Crea mezzo")
        waitFor("AB123CD")
        tap("Modifica")
        waitFor("Salva modifiche")
        field(2).performTextInput("Volvo")
        tap("Salva modifiche")
        waitFor("Volvo")
        scrollTo("Elimina mezzo")
        tap("Elimina mezzo")
        tap("Elimina")
        waitFor("FG123AB")
        gone("AB123CD")
    }

    @Test
    fun aVehicleWithoutPlateIsRefused() {
        signedIn()
        tap("Mezzi")
        tap("Mezzo")
        tap("Crea mezzo")
        waitFor("Compila Targa")
    }
}
