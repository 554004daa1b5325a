package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel

/**
 * Chiama il backend per attivare la casella: su successo chiama [onProvisioned], su errore
 * mostra il messaggio. In ogni caso spegne lo stato "Creazione…".
 */
internal suspend fun mailboxSetupProvision(
    vm: AppViewModel,
    onProvisioned: () -> Unit,
    ragioneSociale: MutableState<String>,
    error: MutableState<String>,
    creating: MutableState<Boolean>,
) {
    try {
        val res = vm.provisionMailbox(ragioneSociale.value.trim())
        // A failed result with no error text gets the generic message.
        if (res.success) onProvisioned() else error.value = res.error ?: "Attivazione della casella non riuscita."
    } catch (e: Exception) {
        error.value = e.message ?: "Attivazione della casella non riuscita."
    } finally {
        // Runs after success, failure or exception, so "creating" never stays on.
        creating.value = false
    }
}
