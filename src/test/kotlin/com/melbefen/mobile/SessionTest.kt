package com.melbefen.mobile

import androidx.compose.ui.test.onNodeWithText
import com.melbefen.stubs.BackendStub
import org.junit.Test

class SessionTest : AppTest() {
    @Test
    fun restartRestoresTheSession() {
        signedIn()
        restart()
        waitFor("Altro")
        rule.onNodeWithText("Accedi").assertDoesNotExist()
    }

    @Test
    fun restartWithAnExpiredTokenSignsOut() {
        signedIn()
        stub.stop()
        stub = BackendStub().start() // a new backend knows no session
        System.setProperty("melbefen.baseUrl", stub.baseUrl)
        restart()
        waitFor("Accedi")
    }

    @Test
    fun signOutClearsTheStoredSession() {
        signedIn()
        tap("Logout")
        waitFor("Accedi")
        restart()
        waitFor("Accedi")
    }
}
