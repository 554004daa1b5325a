/*
 * Signs in as a user with read-only access to clients and checks that the edit action follows
 * per-section permissions.
 */
package com.melbefen.mobile

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class PermissionsTest : AppTest() {
    @Test
    fun editActionFollowsTheUsersPermissions() {
        signIn("operatore@melbefen.test", "Operatore2026!")
        waitFor("Altro")
        tab("Altro").performClick()
        scrollTap("Clienti")
        waitFor("Alfa Logistica")
        tap("Alfa Logistica")
        // clients:read only: the top bar offers a refresh, not the edit button.
        rule.onNodeWithContentDescription("Aggiorna").assertExists()
        rule.onNodeWithText("Modifica").assertDoesNotExist()
        tab("Mezzi").performClick()
        // On vehicles the same user does get "Modifica", so the check is made per section.
        waitFor("FG123AB")
        tap("FG123AB")
        waitFor("Modifica")
    }
}
