/*
 * Tests the trip detail and the trip form against the seed trips t-1 and t-2, checking each action
 * both on screen and in the backend stub's ws-nord workspace, which ws and trip() read. Detail
 * tests open a trip from the Viaggi tab, while form tests create trips, waypoints, clients and
 * DDTs and then wait until the stored records match. Waypoint steps find rows and icon buttons by
 * index, so they run in strict order, each waiting on the stub before the next action. The h2400dp
 * qualifier gives a tall screen, so more of the detail fits without scrolling.
 */
package com.melbefen.mobile

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.melbefen.stubs.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Trip detail and form (jobs 15-22), on the seed trips V-2026-0001 (t-1) and V-2026-0002 (t-2). */
@Config(qualifiers = "h2400dp")
class TripsTest : AppTest() {
    /**
     * Looked up again on every access; the !! fails the test if the workspace is missing.
     */
    private val ws get() = stub.workspaces["ws-nord"]!!
    /**
     * Returns null once the trip has been deleted, which deletesATrip waits for.
     */
    private fun trip(id: String) = ws.get("trips", id)

    private fun openTrip(number: String) {
        signedIn()
        tap("Viaggi")
        waitFor(number)
        tap(number)
    }


    /** Types into the text field whose placeholder is [placeholder]. */
    private fun type(placeholder: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(placeholder)).performScrollTo().performTextInput(text)

    @Test
    fun detailShowsWaypointsAndDdts() {
        openTrip("V-2026-0002")
        waitFor("Beta Alimentari")
        waitFor("Verona")
        waitFor("DDT-2026-0001")
    }

    @Test
    fun advancesTheStatus() {
        openTrip("V-2026-0001")
        waitFor("Inizia carico")
        tap("Inizia carico")
        // The stored status is checked first, then the new badge on screen.
        waitUntil { trip("t-1")!!.str("status") == "in_pickup" }
        waitFor("IN CARICO")
    }

    @Test
    fun addsEditsReordersMarksAndDeletesWaypoints() {
        openTrip("V-2026-0001")
        waitFor("Interporto")
        press("Aggiungi tappa")
        type("es. Deposito Milano", "Sosta Parma")
        // A partial place name brings up suggestions. Choosing the suggested line is what gives
        // the saved waypoint the latitude checked below.
        type("inizia a scrivere: ti suggerisco…", "Parm")
        waitFor("📍 Parma, Emilia-Romagna, Italia")
        press("📍 Parma, Emilia-Romagna, Italia")
        press("Salva tappa")
        waitUntil { ws.all("waypoints").any { it.str("label") == "Sosta Parma" } }
        waitFor("Sosta Parma")
        // Reads the stub afresh on each call and matches both labels, so the same record is found
        // before and after the rename.
        val added = { ws.all("waypoints").first { it.str("label") == "Sosta Parma" || it.str("label") == "Sosta Fidenza" } }
        // Sequence is stored as text. The new waypoint comes third, after w-1 and w-2.
        assertEquals("3", added().str("sequence"))
        assertEquals("44.8015", added().str("lat"))

        // Index 2 is the third row's edit icon, which belongs to the new waypoint.
        rule.onAllNodesWithContentDescription("Modifica tappa")[2].performClick()
        rule.onNode(hasSetTextAction() and hasText("Sosta Parma")).performTextReplacement("Sosta Fidenza")
        press("Salva tappa")
        waitUntil { added().str("label") == "Sosta Fidenza" }
        waitFor("Sosta Fidenza")

        // The move-up icons start at the second row, so index 1 belongs to the third row. Moving
        // it swaps its sequence with w-2: the new waypoint goes from 3 to 2 and w-2 from 2 to 3.
        rule.onAllNodesWithContentDescription("Sposta su")[1].performClick()
        waitUntil { added().str("sequence") == "2" && ws.get("waypoints", "w-2")!!.str("sequence") == "3" }
        // Compares vertical positions in the root to confirm the list was redrawn in the new
        // order.
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        waitUntil { top("Sosta Fidenza") < top("Interporto") }
        // The move ends once both writes return: until then the screen takes no other waypoint action.
        waitUntil { runCatching { rule.onNodeWithText("Aggiungi tappa").assertIsEnabled() }.isSuccess }

        // Marks the arrival on the first row, w-1; the stored actualArrival is then set and the
        // row offers Segna partenza.
        rule.onAllNodesWithText("Segna arrivo")[0].performClick()
        waitUntil { ws.get("waypoints", "w-1")!!.str("actualArrival") != null }
        waitFor("Segna partenza")

        // Index 1 is now the renamed waypoint, which sits second after the move.
        rule.onAllNodesWithContentDescription("Elimina tappa")[1].performClick()
        tap("Elimina")
        waitUntil { ws.all("waypoints").none { it.str("label") == "Sosta Fidenza" } }
        waitUntil { rule.onAllNodesWithText("Sosta Fidenza").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun calculatesRouteAndCosts() {
        openTrip("V-2026-0001")
        waitFor("Calcola percorso e costi")
        tap("Calcola percorso e costi")
        // Matched by substring because the message goes on with the distance and the cost.
        waitUntil { rule.onAllNodes(hasText("Percorso calcolato", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val t = trip("t-1")!!
        // The distance is truncated to whole km, so a stored 123.9 is looked for as 123.
        val km = t.str("totalDistanceKm")!!.toDouble().toInt()
        // The expected cost is formatted with the app's own formatEuro, so the check follows
        // whatever format the screen uses.
        rule.onNode(hasText("Percorso calcolato: $km km", substring = true) and hasText(formatEuroText(t.str("estimatedTotalCostEur")!!.toDouble()), substring = true)).assertExists()
    }

    private fun formatEuroText(v: Double) = com.melbefen.mobile.ui.formatEuro(v)

    @Test
    fun sendsTheTripToTheDriverOnWhatsApp() {
        openTrip("V-2026-0001")
        waitFor("Invia all'autista su WhatsApp")
        tap("Invia all'autista su WhatsApp")
        waitFor("Inviato su WhatsApp")
        // The last activity the app started must be a view intent carrying the chat link.
        val intent = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val url = intent.data.toString()
        assertTrue(url, url.startsWith("https://wa.me/393331112233?text="))
        // getQueryParameter decodes the text parameter, so the greeting, the trip number and a
        // waypoint name can be searched in plain form.
        val text = intent.data!!.getQueryParameter("text")!!
        assertTrue(text, text.contains("Ciao Luca") && text.contains("V-2026-0001") && text.contains("Interporto"))
    }

    @Test
    fun createsATripWithWaypointsThenEditsIt() {
        signedIn()
        tap("Viaggi")
        waitFor("V-2026-0001")
        waitFor("Viaggio")
        tap("Viaggio")
        waitFor("Crea viaggio")
        // The first "Seleziona…" picker is the client picker.
        rule.onAllNodesWithText("Seleziona…")[0].performClick()
        tap("Alfa Logistica")
        for ((name, place) in listOf("Carico Milano" to "Milano", "Scarico Verona" to "Verona")) {
            press("Aggiungi tappa")
            type("es. Deposito Milano", name)
            type("inizia a scrivere: ti suggerisco…", place)
            // The suggestion line adds the region, which differs between the two places.
            waitFor("📍 $place, ${if (place == "Milano") "Lombardia" else "Veneto"}, Italia")
            press("📍 $place, ${if (place == "Milano") "Lombardia" else "Veneto"}, Italia")
            press("Salva tappa")
            waitFor(name)
        }
        press("Crea viaggio")
        waitFor("Carico Milano")
        // The created trip is the c-1 trip other than t-1; the lambda reads the stub afresh each
        // time.
        val created = { ws.all("trips").first { it.str("clientId") == "c-1" && it.str("id") != "t-1" } }
        // Three stored trips show the new one is saved, and the wait also lasts until its
        // totalDistanceKm is filled.
        waitUntil { ws.all("trips").size == 3 && created().str("totalDistanceKm") != null }
        assertEquals(2, ws.all("waypoints").count { it.str("tripId") == created().str("id") })

        waitFor("Modifica")
        tap("Modifica")
        waitFor("Salva modifiche")
        // The still empty reference field is found by its placeholder.
        type("es. ORD-2026-123", "ORD-77")
        press("Salva modifiche")
        waitUntil { created().str("externalRef") == "ORD-77" }
    }

    @Test
    fun createsAClientFromTheTripForm() {
        signedIn()
        tap("Viaggi")
        waitFor("Viaggio")
        tap("Viaggio")
        waitFor("Crea viaggio")
        rule.onAllNodesWithText("Seleziona…")[0].performClick()
        tap("+ Nuovo")
        tap("+ Crea nuovo")
        waitFor("Crea cliente")
        // The legal name is the field before the one with the display name's placeholder.
        val fields = rule.onAllNodes(hasSetTextAction())
        // Looks for the display-name field by its placeholder text and types into the field just
        // before it. If the placeholder were missing, indexOfFirst would give -1 and the index
        // would be -2, so the lookup would fail.
        fields[fields.fetchSemanticsNodes().indexOfFirst { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "se diverso dalla ragione sociale" } == true
        } - 1].performTextInput("Delta Trasporti")
        press("Crea cliente")
        waitUntil { ws.all("clients").any { it.str("legalName") == "Delta Trasporti" } }
        // Excluding text fields means the wait ends only when the new client's name shows outside
        // an input.
        waitUntil { rule.onAllNodes(hasText("Delta Trasporti") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deletesATrip() {
        openTrip("V-2026-0002")
        waitFor("Elimina viaggio")
        tap("Elimina viaggio")
        tap("Elimina")
        waitUntil { trip("t-2") == null }
        waitUntil { rule.onAllNodesWithText("V-2026-0002").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun createsADdtFromTheTrip() {
        openTrip("V-2026-0001")
        waitFor("Nuovo DDT dal viaggio")
        tap("Nuovo DDT dal viaggio")
        press("Crea DDT")
        // Null until the stub holds a DDT for trip t-1 and client c-1; that DDT's number must then
        // show on screen.
        val created = { ws.all("ddts").firstOrNull { it.str("tripId") == "t-1" && it.str("clientId") == "c-1" } }
        waitUntil { created() != null }
        waitFor(created()!!.str("ddtNumber")!!)
    }
}
