/*
 * Builds the security entry of the More screen by wrapping the biometric lock row in a titled,
 * described menu section.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.melbefen.mobile.AppViewModel

// Content of the "Sicurezza" item in the More screen list.
@Composable
internal fun LazyItemScope.MoreScreenSecuritySection(
    vm: AppViewModel,
    biometric: State<Boolean>,
) {
    // Passes a single composable row in the list, forwarding the view model and biometric state
    // unchanged to MoreScreenBiometricSwitch.
    MenuSection(
        "Sicurezza",
        "Richiede impronta, viso o codice all'avvio e al rientro nell'app.",
        listOf<@Composable () -> Unit>({ MoreScreenBiometricSwitch(vm, biometric) }),
    )
}
