/*
 * Checks that a restart restores a stored session, that a token unknown to the backend leads to
 * sign-in, and that logout clears the stored session.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.onNodeWithText
import com.melbefen.stubs.BackendStub
import org.junit.Test

class SessionTest : AppTest() {
    @Test
    fun restartRestoresTheSession() {
        signedIn()
        restart()
        // The biometric lock is on by default, so the restored session opens behind the lock screen.
        unlock()
        rule.onNodeWithText("Accedi").assertDoesNotExist()
    }

    @Test
    fun restartWithAnExpiredTokenSignsOut() {
        signedIn()
        // A fresh stub has no sessions, so the stored token no longer matches anything.
        stub.stop()
        stub = BackendStub().start() // a new backend knows no session
        // The restarted app reads its base URL from this property, so it reaches the new stub.
        System.setProperty("melbefen.baseUrl", stub.baseUrl)
        restart()
        waitFor("Accedi")
    }

    @Test
    fun signOutClearsTheStoredSession() {
        signedIn()
        tap("Logout")
        waitFor("Accedi")
        // The stored session was cleared, so a restart also opens on sign-in.
        restart()
        waitFor("Accedi")
    }
}
