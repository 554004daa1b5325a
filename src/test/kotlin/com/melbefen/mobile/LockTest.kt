package com.melbefen.mobile

import org.junit.Test

class LockTest : AppTest() {
    @Test
    fun locksOnStopAndUnlocksOnReturn() {
        signedIn()
        app.pause().stop()
        app.restart().start().resume()
        unlock()
    }

    @Test
    fun lockScreenLinkSignsOut() {
        signedIn()
        app.pause().stop().start().resume()
        tap("Esci e usa un altro account")
        waitFor("Accedi")
    }
}
