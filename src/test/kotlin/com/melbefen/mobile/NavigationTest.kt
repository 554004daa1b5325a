/*
 * Checks bottom-tab selection and back navigation, pull-to-refresh, and switching workspace. The
 * refresh test writes a new vehicle straight into the stub, so only a reload can bring it into the
 * view model's state. The workspace test waits on the view model's active workspace before reading
 * another tab.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test

class NavigationTest : AppTest() {
    @Test
    fun bottomTabsAndBackFromASubScreen() {
        signedIn()
        tab("Mezzi").performClick()
        tab("Mezzi").assertIsSelected()
        tab("Home").assertIsNotSelected()
        waitFor("FG123AB")
        tab("Altro").performClick()
        scrollTap("Clienti")
        // Opening a sub-screen leaves no tab selected; back returns to the More tab, selected
        // again.
        tab("Altro").assertIsNotSelected()
        back()
        tab("Altro").assertIsSelected()
    }

    @Test
    fun pullToRefreshReloadsTheData() {
        signedIn()
        tab("Mezzi").performClick()
        waitFor("FG123AB")
        val ws = stub.workspaces.getValue("ws-nord")
        val v = ws.all("vehicles").first()
        // A copy of the first vehicle with a new id and plate, added only to the stub.
        ws.put("vehicles", JsonObject(v + mapOf("id" to JsonPrimitive("v-pull"), "plate" to JsonPrimitive("ZZ999ZZ"))))
        list().performTouchInput { swipeDown() }
        // Reads the view model's state directly; the cast holds because data is present only once
        // the list is Ready.
        waitUntil { (vm.vehicles.value as UiState.Ready).data.any { it.plate == "ZZ999ZZ" } }
        scrollTo("ZZ999ZZ")
    }

    @Test
    fun workspaceSwitcherSwitchesAndReloads() {
        signedIn()
        tab("Altro").performClick()
        scrollTap("Cambia azienda")
        waitFor("Ferri Trasporti Sud")
        tap("Ferri Trasporti Sud")
        // The switch is complete only when the active workspace id changes, before the vehicle tab
        // is reloaded.
        waitUntil { vm.activeWorkspaceValue.value == "ws-sud" }
        tab("Mezzi").performClick()
        waitFor("NA321XY")
        // The other workspace's vehicle must not be carried over.
        rule.onNodeWithText("FG123AB").assertDoesNotExist()
    }
}
