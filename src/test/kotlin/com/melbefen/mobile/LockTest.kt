/*
 * Checks the app lock driven by the switch in the More tab. Leaving and returning is simulated by
 * driving the activity controller through pause, stop, restart, start and resume, and the lock is
 * shown or not depending on the switch. The last test checks that a picker result delivered while
 * the app is stopped survives the relock.
 */
package com.melbefen.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LockTest : AppTest() {
    @Test
    fun lockToggleInMoreLocksOnStopAndUnlocksOnReturn() {
        signedIn()
        tab("Altro").performClick()
        scrollTo("Blocco app")
        val toggle = rule.onNode(isToggleable())
        // The switch starts on; this turns it off.
        toggle.assertIsOn().performClick().assertIsOff()
        app.pause().stop().restart().start().resume()
        // With the lock off, returning lands straight on the More screen.
        waitFor("Blocco app")
        // Turned back on, the next return needs unlock().
        rule.onNode(isToggleable()).performClick().assertIsOn()
        app.pause().stop().restart().start().resume()
        unlock()
    }

    @Test
    fun lockScreenLinkSignsOut() {
        signedIn()
        // The lock is on by default, so this return shows the lock screen and its sign-out link.
        app.pause().stop().restart().start().resume()
        tap("Esci e usa un altro account")
        waitFor("Accedi")
    }

    @Test
    fun relockKeepsTheOpenScreenAndThePickedFile() {
        signedIn()
        tab("Altro").performClick()
        scrollTap("Importa / Esporta")
        waitFor("Scegli file")
        tap("Scegli file")
        val pick = shadowOf(app.get()).nextStartedActivityForResult
        // The picker covers the app, which stops and locks; its answer comes before the app starts again.
        app.pause().stop()
        // The file is written after the stop, as if chosen while the picker covered the app.
        val csv = File(app.get().cacheDir, "clienti.csv").apply { writeText("legalName\nZeta Spedizioni S.r.l.\nEta Logistica S.p.A.\n") }
        shadowOf(app.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        app.restart().start().resume()
        unlock()
        // The import screen and its preview of the two rows are still there after unlocking.
        waitUntil { runCatching { scrollTo("2 righe trovate") }.isSuccess }
    }
}
