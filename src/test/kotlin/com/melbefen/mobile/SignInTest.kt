/*
 * Drives the sign-in screen with a good password, a wrong one and an empty one.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun goodPasswordOpensHome() {
        signedIn()
        rule.onNodeWithText("Accedi").assertDoesNotExist()
    }

    @Test
    fun wrongPasswordShowsTheError() {
        signIn(password = "sbagliata")
        waitFor("Email o password errati.")
        rule.onNodeWithText("Altro").assertDoesNotExist()
    }

    @Test
    fun emptyFieldIsNotSent() {
        signIn(password = "")
        rule.onNodeWithText("Accedi").assertIsNotEnabled()
        tap("Accedi")
        // With the button disabled, the tap never starts a request, so the busy flag stays false
        // and no error is recorded.
        assertEquals(false, vm.loginBusy.value)
        assertEquals(null, vm.loginError.value)
    }
}
