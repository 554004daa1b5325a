/*
 * Exercises the bottom tabs and the More list: the Home counters follow newly saved records, trip
 * and vehicle lists narrow by filter, an expiring revision appears among the critical deadlines,
 * and every More entry opens and closes its screen. Records are created directly through the view
 * model inside runBlocking, so the screen has to catch up on its own. loaded() waits for all three
 * lists before counts are read, and number() and listed() scroll the single scrollable container
 * to reach rows that are off screen.
 */
package com.melbefen.mobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class TabsTest : AppTest() {
    /**
     * Counts read before trips, vehicles and expirations are all Ready could come from a partial
     * load, so tests wait here before reading the Home numbers.
     */
    private fun loaded() = waitUntil {
        vm.trips.value is UiState.Ready && vm.vehicles.value is UiState.Ready && vm.expirations.value is UiState.Ready
    }


    /** Scrolls the list to the row showing [text]; false when no row shows it. */
    private fun listed(text: String) =
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess

    /**
     * Scrolls to the first text containing [prefix], then parses what follows it: with the prefix
     * "Mezzi: ", the text "Mezzi: 4" gives 4. Any extra text after the number makes toInt throw.
     */
    private fun number(prefix: String): Int {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(prefix, substring = true))
        return rule.onNodeWithText(prefix, substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix(prefix).toInt()
    }

    /**
     * A null id makes this a new vehicle. The revision field is added only when a date is given,
     * written as LocalDate's ISO text.
     */
    private fun newVehicle(plate: String, type: String, revision: LocalDate? = null) = runBlocking {
        vm.saveVehicle(null, buildJsonObject {
            put("plate", plate); put("vehicleType", type); put("status", "active")
            revision?.let { put("revisionExpiresAt", it.toString()) }
        })
    }

    @Test
    fun homeSummaryFollowsTheTripsAndVehiclesCreated() {
        signedIn()
        loaded()
        // Both baselines are read before anything is saved, so the later checks are relative to
        // whatever the seed data holds.
        val trips = number("Viaggi nel periodo: ")
        val vehicles = number("Mezzi: ")
        runBlocking {
            vm.saveTrip(null, buildJsonObject {
                // The pickup is set on today's date so that the trip falls inside the period the
                // summary counts.
                put("tripNumber", "V-TEST-1"); put("status", "planned"); put("scheduledPickupAt", "${LocalDate.now()}T08:00:00Z")
            })
        }
        newVehicle("ZZ001AA", "furgone")
        // Exactly one trip and one vehicle were added, so each counter has to rise by exactly one.
        waitFor("Viaggi nel periodo: ${trips + 1}")
        waitFor("Mezzi: ${vehicles + 1}")
    }

    @Test
    fun tripsNarrowByStatusAndResetClearsTheFilters() {
        signedIn()
        tap("Viaggi")
        waitFor("V-2026-0001")
        // The first "Pianificato" is the status chip; the row below shows the same word in its pill.
        rule.onAllNodesWithText("Pianificato").onFirst().performScrollTo().performClick()
        assertTrue(listed("V-2026-0001"))
        assertFalse(listed("V-2026-0002"))
        // The result is ignored on purpose: this call only scrolls until "Bozza" can be reached,
        // so the click below lands on it.
        listed("Bozza")
        rule.onNodeWithText("Bozza").performScrollTo().performClick()
        // With the second status chosen as well, no trip is left and the empty-filter message
        // shows. Resetting then brings both seed trips back.
        assertTrue(listed("Nessun viaggio con questi filtri"))
        tap("Azzera filtri")
        waitFor("V-2026-0001")
        assertTrue(listed("V-2026-0002"))
    }

    @Test
    fun vehiclesFilterByType() {
        signedIn()
        tap("Mezzi")
        waitFor("FG123AB")
        tap("Tipologia")
        tap("Furgone")
        // Choosing the Furgone type hides FG123AB while GH456CD stays listed.
        gone("FG123AB")
        rule.onNodeWithText("GH456CD").assertExists()
    }

    @Test
    fun anExpiringRevisionShowsUnderItsUrgencyAndOpensTheVehicle() {
        signedIn()
        loaded()
        // The revision is due in five days, which this test expects to be listed under the
        // critical group.
        newVehicle("ZZ002BB", "motrice", revision = LocalDate.now().plusDays(5))
        tap("Scadenze")
        // The group is matched by substring because its label ends with a count in brackets.
        rule.onNodeWithText("Critiche (", substring = true).performScrollTo().performClick()
        waitFor("CRITICA")
        waitUntil { rule.onAllNodesWithText("ZZ002BB", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The row's text holds more than the plate, so it is matched by substring.
        rule.onNodeWithText("ZZ002BB", substring = true).performClick()
        // The vehicle detail replaces the list: the back arrow shows and the urgency chips are gone.
        waitFor("‹")
        gone("CRITICA")
    }

    @Test
    fun everyMoreEntryOpensItsScreen() {
        signedIn()
        for (tab in listOf("Viaggi", "Mezzi", "Scadenze")) {
            tap("Altro")
            // The More list repeats the tab names. The copy that is not selectable is the menu
            // entry, and the selectable one is the bottom tab, which must become selected after
            // the click.
            rule.onNode(hasText(tab) and !isSelectable()).performClick()
            rule.onNode(hasText(tab) and isSelectable()).assertIsSelected()
        }
        // More is opened only once for this loop, because closing each screen with ‹ leads back to
        // the More list.
        tap("Altro")
        for (entry in listOf(
            "Clienti", "Autisti", "Fornitori", "Dipendenti", "DDT", "Mandati", "Cassa", "Bancali", "Carburante",
            "Magazzino", "Accise", "Fatture", "Noleggi", "Geolocalizzazione", "Tachigrafo", "Posta",
            "Importa / Esporta", "Impostazioni", "Cambia azienda",
        )) {
            // Brings the entry within reach of the list's scroll before performScrollTo and the
            // click.
            listed(entry)
            rule.onNodeWithText(entry).performScrollTo().performClick()
            waitFor("‹")
            tap("‹")
            // The back arrow must be gone before the next entry is looked for, so that the loop
            // does not click through a screen still closing.
            gone("‹")
        }
    }
}
