package com.melbefen.mobile

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Test

class LockTest : AppTest() {
    @Test
    fun lockToggleInMoreLocksOnStopAndUnlocksOnReturn() {
        signedIn()
        tab("Altro").performClick()
        scrollTo("Blocco app")
        val toggle = rule.onNode(isToggleable())
        toggle.assertIsOn().performClick().assertIsOff()
        app.pause().stop().restart().start().resume()
        waitFor("Blocco app")
        rule.onNode(isToggleable()).performClick().assertIsOn()
        app.pause().stop().restart().start().resume()
        unlock()
    }

    @Test
    fun lockScreenLinkSignsOut() {
        signedIn()
        app.pause().stop().restart().start().resume()
        tap("Esci e usa un altro account")
        waitFor("Accedi")
    }
}
