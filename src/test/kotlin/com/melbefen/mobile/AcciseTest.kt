package com.melbefen.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melbefen.stubs.num
import com.melbefen.stubs.str
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AcciseTest : AppTest() {

    @Test
    fun providerQuarterDeclarationStatusAndPdf() {
        signedIn()
        tab("Altro").performClick()
        waitUntil { runCatching { scrollTo("Accise") }.isSuccess }
        // The row stands low in a tall section item: bring the row itself into view.
        press("Accise")
        // The quarter of the latest refuel (the seed follows today), and the liters of the refuels in it.
        val refuels = stub.workspaces.getValue("ws-nord").all("fuel-logs").map { LocalDate.parse(it.str("refuelDate")) to it.num("liters")!! }
        fun quarter(day: LocalDate) = "${(day.monthValue + 2) / 3}° trimestre ${day.year}"
        val period = quarter(refuels.maxOf { it.first })
        waitFor(period)

        rule.onNodeWithContentDescription("Menu accise").performClick()
        tap("Fornitori carte carburante")
        rule.onNode(hasSetTextAction() and hasText("DKV")).performTextReplacement("Q8 Card")
        press("Aggiungi fornitore")
        // A saved provider joins the list and the name field goes back to its default.
        waitUntil { rule.onAllNodes(hasText("Q8 Card") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("Chiudi")

        tap(period)
        waitFor("${refuels.filter { quarter(it.first) == period }.sumOf { it.second }.toInt()} L")
        press("Genera dichiarazione")
        waitFor("Segna come pronta")
        press("Segna come pronta")
        waitFor("Segna come inviata")
        rule.onNode(hasSetTextAction()).performTextInput("ADM-2026-77")
        press("Segna come inviata")
        waitFor("Segna accettata")
        waitFor("ADM-2026-77")

        press("Apri PDF")
        waitUntil { shadowOf(app.get().application).peekNextStartedActivity() != null }
        assertEquals("application/pdf", shadowOf(app.get().application).nextStartedActivity.type)
    }
}
