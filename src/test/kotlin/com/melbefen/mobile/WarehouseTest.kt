/*
 * Walks the Magazzino screen reached from More. One test creates a warehouse and an item in it,
 * loads and unloads stock, undoes a movement, then deletes the item and the warehouse. The other
 * seeds the recommended categories, then creates, renames and deletes a category. Fields are found
 * by their placeholder text, so type() only reaches a field while it is still empty.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Test

class WarehouseTest : AppTest() {
    /** Types into the empty field showing [placeholder]. */
    private fun type(placeholder: String, text: String) = rule.onNodeWithText(placeholder).performTextInput(text)

    /**
     * The screen counts as open once the seed warehouse is listed.
     */
    private fun openMagazzino() {
        signedIn()
        tap("Altro")
        seek("Magazzino")
        press("Magazzino")
        waitFor("Magazzino Segrate")
    }

    @Test
    fun warehouseItemStockMovementsThenDeleteAll() {
        openMagazzino()
        // Categories are seeded through the view model so that the item form can offer
        // Lubrificanti.
        runBlocking { vm.seedWarehouseCategories() }
        tap("Deposito"); waitFor("Nuovo magazzino")
        type("es. Deposito Milano", "Deposito Test")
        press("Crea magazzino"); gone("Crea magazzino")
        seek("Deposito Test"); tap("Deposito Test")
        rule.onNodeWithContentDescription("Nuovo articolo").performClick(); waitFor("Crea articolo")
        type("es. Filtro olio", "Olio idraulico")
        tap("Seleziona…"); waitFor("Lubrificanti"); tap("Lubrificanti")
        press("Crea articolo"); gone("Crea articolo")
        seek("Olio idraulico"); tap("Olio idraulico")
        // A new item starts with zero stock, measured in litres.
        waitFor("Lubrificanti"); waitFor("0 l")

        tap("Carico/scarico"); waitFor("Registra movimento")
        // Carico chooses the load kind; the quantity field is found by its "0" placeholder.
        tap("Carico"); type("0", "10")
        press("Registra movimento")
        waitFor("10 l")
        tap("Carico/scarico"); waitFor("Registra movimento")
        type("0", "4")
        press("Registra movimento")
        // Stock goes from 10 to 6, so this second movement is recorded as an unload of 4.
        waitFor("6 l")
        // Rows follow the order of registration: the second is the unload.
        waitUntil { rule.onAllNodesWithContentDescription("Annulla movimento").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription("Annulla movimento")[1].performScrollTo().performClick()
        tap("Annulla movimento")
        // Undoing the unload of 4 brings the stock back from 6 to 10.
        waitFor("10 l")

        tap("Modifica"); waitFor("Elimina articolo")
        // Deleting the item leaves the warehouse empty, which its empty message confirms.
        press("Elimina articolo"); tap("Elimina")
        waitFor("Nessun articolo in questo magazzino.")
        rule.onNodeWithContentDescription("Modifica magazzino").performClick(); waitFor("Elimina magazzino")
        press("Elimina magazzino"); tap("Elimina")
        // After its deletion the screen goes back to the list, where the seed warehouse remains
        // and the test warehouse is gone.
        waitFor("Magazzino Segrate")
        gone("Deposito Test")
    }

    @Test
    fun categoriesSeedCreateEditDelete() {
        openMagazzino()
        tap("Categorie"); waitFor("Consigliate")
        tap("Consigliate")
        // The recommended set adds five categories, Lubrificanti among them.
        waitFor("Aggiunte 5 categorie consigliate.")
        seek("Lubrificanti")
        seek("Categoria"); tap("Categoria"); waitFor("Crea categoria")
        type("es. Filtri", "Filtri aria")
        press("Crea categoria"); gone("Crea categoria")
        seek("Filtri aria"); tap("Filtri aria"); waitFor("Salva modifiche")
        // The old name is cleared first, because type() finds the field by its placeholder, which
        // shows only while the field is empty.
        rule.onNode(hasSetTextAction() and hasText("Filtri aria")).performTextClearance()
        type("es. Filtri", "Filtri cabina")
        press("Salva modifiche"); gone("Chiudi")
        seek("Filtri cabina"); tap("Filtri cabina"); waitFor("Elimina categoria")
        press("Elimina categoria"); tap("Elimina")
        gone("Filtri cabina")
    }
}
