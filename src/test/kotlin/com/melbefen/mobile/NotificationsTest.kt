/*
 * Checks the notification badge as items are marked read one by one and all together, and that a
 * trip notification opens that trip. Opening the bell triggers a reload, so openBell waits until
 * no HTTP call is running before any item is marked.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.melbefen.mobile.data.ApiClient
import org.junit.Test

class NotificationsTest : AppTest() {
    private fun openBell() {
        rule.onNodeWithContentDescription("Notifiche").performClick()
        waitFor("Visita medica in scadenza")
        // The screen reloads the list on opening: wait for that reload, which would undo a read marked before it.
        val client = AppViewModel::class.java.getDeclaredField("client").apply { isAccessible = true }.get(vm) as ApiClient
        // Zero running calls means the reload has returned; queued calls are not counted.
        waitUntil { client.okHttp.dispatcher.runningCallsCount() == 0 }
    }

    @Test
    fun markingReadLowersTheBadgeAndMarkAllClearsIt() {
        signedIn()
        // The seeded data gives two unread notifications, shown on the badge.
        rule.waitUntil(20_000) {
            rule.onAllNodes(hasContentDescription("Notifiche") and hasText("2")).fetchSemanticsNodes().isNotEmpty()
        }
        openBell()
        rule.onAllNodesWithText("Segna come letta").onFirst().performClick()
        // One read lowers the badge from 2 to 1.
        waitUntil { rule.onAllNodes(hasContentDescription("Notifiche") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        tap("Segna tutte come lette")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Segna come letta").fetchSemanticsNodes().isEmpty() }
        // After mark-all, no item offers a read button and the badge no longer shows 1.
        rule.onNodeWithContentDescription("Notifiche").assert(hasText("1").not())
    }

    @Test
    fun tappingATripNotificationOpensThatTrip() {
        signedIn()
        // The trip must already be loaded in the view model, so the tap can open it.
        waitUntil { vm.tripById("t-2") != null }
        openBell()
        tap("Viaggio V-2026-0002 consegnato")
        waitFor("Modifica")
    }
}
