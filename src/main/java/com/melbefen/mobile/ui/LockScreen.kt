/*
 * Gates the app behind device authentication. deviceSupportsUnlock asks BiometricManager whether
 * the combined authenticator mask is usable, and showUnlockPrompt relies on that check to either
 * call onSuccess at once or show a BiometricPrompt that calls it on success. LockScreen only draws
 * the locked screen and calls the caller-supplied onRequestUnlock, so it never touches
 * BiometricPrompt itself.
 */
package com.melbefen.mobile.ui

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.melbefen.mobile.ui.theme.Brand

/**
 * Bitmask allowing strong or weak biometrics or the device PIN, pattern or password; the same mask
 * drives both the capability check and the prompt, so the two cannot disagree.
 */
const val UNLOCK_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG or
    BiometricManager.Authenticators.BIOMETRIC_WEAK or
    BiometricManager.Authenticators.DEVICE_CREDENTIAL

/** true se il dispositivo permette uno sblocco (impronta o codice). */
fun deviceSupportsUnlock(activity: FragmentActivity): Boolean =
    BiometricManager.from(activity).canAuthenticate(UNLOCK_AUTHENTICATORS) ==
        BiometricManager.BIOMETRIC_SUCCESS

/** Mostra il prompt di sblocco; onSuccess alla conferma. Se non c'è sicurezza, sblocca subito. */
fun showUnlockPrompt(activity: FragmentActivity, onSuccess: () -> Unit) {
    // Any result other than BIOMETRIC_SUCCESS, such as no enrolled credential, bypasses the lock:
    // onSuccess runs synchronously and no prompt is built.
    if (!deviceSupportsUnlock(activity)) {
        onSuccess()
        return
    }
    // Callbacks arrive on the main executor. Only success is overridden, so errors and
    // cancellations call nothing and the screen stays locked.
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
        },
    )
    // No negative button is set, because the library rejects one when DEVICE_CREDENTIAL is
    // allowed.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Sblocca CRM Trasporti")
        .setSubtitle("Impronta, viso o codice del dispositivo")
        .setAllowedAuthenticators(UNLOCK_AUTHENTICATORS)
        .build()
    prompt.authenticate(info)
}

@Composable
fun LockScreen(onRequestUnlock: () -> Unit, onLogout: () -> Unit = {}) {
    // Keyed on Unit, so the prompt is requested once when LockScreen enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) { onRequestUnlock() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Brand.navy, Brand.navyDeep)))
            .padding(horizontal = 24.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CtBadge(size = 88)
        Text("CRM Trasporti", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)

        // The whole gold row is the tap target, letting the user retry after a dismissed or failed
        // prompt.
        Row(
            modifier = Modifier
                .background(Brand.gold, RoundedCornerShape(14.dp))
                .clickable { onRequestUnlock() }
                .padding(horizontal = 22.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                Icons.Filled.Fingerprint,
                contentDescription = null,
                tint = Brand.navy,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Sblocca con impronta o codice",
                color = Brand.navy,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Calls onLogout, which defaults to a no-op, so without a handler this tap does nothing.
        Text(
            "Esci e usa un altro account",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp,
            modifier = Modifier.clickable { onLogout() },
        )
    }
}
