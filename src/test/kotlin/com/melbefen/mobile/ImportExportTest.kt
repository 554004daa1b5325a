/*
 * Covers CSV import into the client list and CSV export of vehicles from the Import / Export
 * screen. Import answers the file-picker request with a CSV file written to the cache directory,
 * then follows the preview, import and result messages and checks the new clients in their list.
 * Export checks the shared intent's MIME type and the file the app wrote.
 */
package com.melbefen.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ImportExportTest : AppTest() {
    private fun openImportExport() {
        signedIn()
        tap("Altro")
        scrollTap("Importa / Esporta")
        waitFor("Scegli file")
    }

    /** Scrolls the list (its later rows are not composed until then) until [text] shows. */
    private fun waitUntilSeen(text: String) = waitUntil { runCatching { scrollTo(text) }.isSuccess }

    @Test
    fun importedClientsAreInTheList() {
        openImportExport()
        tap("Scegli file")
        val csv = File(app.get().cacheDir, "clienti.csv").apply {
            // A header row and two data rows, hence "2 righe trovate".
            writeText("legalName,vatNumber\nZeta Spedizioni S.r.l.,11122233344\nEta Logistica S.p.A.,55566677788\n")
        }
        val pick = shadowOf(app.get()).nextStartedActivityForResult
        shadowOf(app.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        waitUntilSeen("2 righe trovate")
        tap("Importa 2 righe")
        // Both rows are counted as created, none updated or skipped.
        waitUntilSeen("Importazione completata: 2 creati, 0 aggiornati, 0 saltati.")
        tap("‹")
        scrollTap("Clienti")
        waitUntilSeen("Zeta Spedizioni S.r.l.")
        waitUntilSeen("Eta Logistica S.p.A.")
    }

    @Test
    fun vehiclesExportAsCsv() {
        openImportExport()
        waitUntilSeen("Esporta Mezzi (CSV)")
        tap("Esporta Mezzi (CSV)")
        waitUntil { shadowOf(app.get().application).peekNextStartedActivity() != null }
        assertTrue(shadowOf(app.get().application).nextStartedActivity.type == "text/csv")
        // The export writes vehicles.csv into the cache directory; it must contain the seeded
        // vehicle's plate.
        assertTrue(File(app.get().cacheDir, "vehicles.csv").readText().contains("FG123AB"))
    }
}
