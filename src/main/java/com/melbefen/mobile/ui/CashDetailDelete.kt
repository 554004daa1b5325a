package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CashMovementDto

// Azioni sul dettaglio. Torna indietro solo in caso di successo; in caso di
// errore il form resta aperto col messaggio.
internal suspend fun deleteCashDetail(
    vm: AppViewModel, m: CashMovementDto, onClosed: () -> Unit,
    actionError: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // onClosed runs only if deleteCashMovement returns without throwing, so a failed delete keeps
    // the detail open.
    try {
        vm.deleteCashMovement(m.id)
        onClosed()
    } catch (e: ApiException) {
        // The API error's own message is shown; any other exception gets the fixed generic text.
        actionError.value = e.message
    } catch (_: Exception) {
        actionError.value = "Eliminazione non riuscita."
    } finally { busy.value = false }
}
