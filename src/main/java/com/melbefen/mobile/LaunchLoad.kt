package com.melbefen.mobile

import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.ListResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Runs fetch in viewModelScope and publishes into state; later errors never overwrite data already
 * Ready.
 */
fun <T> AppViewModel.launchLoad(
    fetch: suspend () -> ListResponse<T>,
    state: MutableStateFlow<UiState<List<T>>>,
) {
    viewModelScope.launch {
        try {
            val res = fetch()
            state.value = UiState.Ready(res.items, res.total)
        } catch (e: ApiException) {
            // Sessione non autorizzata: rimanda al login invece di mostrare un errore.
            if (e is ApiException.Unauthorized) {
                forceLogout()
            } else if (state.value !is UiState.Ready) {
                state.value = UiState.Failed(e.message ?: "Errore")
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of being reported by the
            // generic branch.
            throw e
        } catch (e: Exception) {
            // Errori non-API: non lasciare la schermata bloccata in "Carico",
            // mostra un messaggio esplicito.
            if (state.value !is UiState.Ready) {
                // Message capped at 160 characters.
                state.value = UiState.Failed("Errore dati: ${(e.message ?: e.javaClass.simpleName).take(160)}")
            }
        }
    }
}
