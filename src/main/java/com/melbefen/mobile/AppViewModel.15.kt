package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.AssistantMessage
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DdtListItem
import com.melbefen.mobile.data.ListResponse
import com.melbefen.mobile.data.PendingAction
import com.melbefen.mobile.data.WaypointDto
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var repo: CrmRepository

    // --- Assistente ---
    val chatMessages = MutableStateFlow<List<AssistantMessage>>(emptyList())
    val chatBusy = MutableStateFlow(false)
    val chatError = MutableStateFlow<String?>(null)
    val pendingAction = MutableStateFlow<PendingAction?>(null)
    // Watermark per il polling: 'at' dell'ultimo messaggio visto.
    private var chatLastAt: String? = null

    // Dettaglio viaggio
    data class TripDetail(
        val tripId: String,
        val waypoints: List<WaypointDto> = emptyList(),
        /** Punti del percorso; null = non disponibile. */
        val routePoints: List<Pair<Double, Double>>? = null,
        val ddts: List<DdtListItem> = emptyList(),
        val loading: Boolean = true,
        val error: String? = null
    )

    /** Scarica i messaggi nuovi (>chatLastAt) e li appende. */
    suspend fun pollChat() {
        try {
            val res = repo.chatMessages(chatLastAt)
            if (res.messages.isNotEmpty()) {
                // Dedupe by id, because a poll after sending can overlap the periodic poll.
                val known = chatMessages.value.map { it.id }.toSet()
                val fresh = res.messages.filter { it.id !in known }
                if (fresh.isNotEmpty()) chatMessages.value = chatMessages.value + fresh
                // Advances to the last returned message even when all were duplicates, so the next
                // poll does not fetch them again.
                chatLastAt = res.messages.lastOrNull()?.at ?: chatLastAt
            } else if (chatLastAt == null) {
                // On an empty first poll the server time becomes the watermark, so later polls
                // skip older history.
                chatLastAt = res.now
            }
        } catch (e: ApiException) {
            // Other API errors are ignored here, so the next poll simply retries.
            if (e is ApiException.Unauthorized) forceLogout()
        }
    }

    fun sendChat(text: String, viaVoice: Boolean = false) {
        val msg = text.trim()
        // One request at a time; blank input is ignored.
        if (msg.isBlank() || chatBusy.value) return
        chatBusy.value = true
        chatError.value = null
        viewModelScope.launch {
            try {
                val res = repo.chat(msg, viaVoice)
                // An action without an id cannot be confirmed, so it is dropped.
                pendingAction.value = res.pendingAction?.takeIf { it.id != null }
                // A null balance means usage is not metered.
                res.credits?.let { chatBalance.value = if (it.metered) it.balance else null }
                pollChat()
            } catch (e: ApiException) {
                if (e is ApiException.Unauthorized) forceLogout() else chatError.value = e.message
            } catch (e: Exception) {
                chatError.value = "Errore inatteso: riprova."
            } finally {
                chatBusy.value = false
            }
        }
    }

    fun confirmPendingAction() {
        val id = pendingAction.value?.id ?: return
        // Cleared before launching, so a second tap finds no id and cannot execute the same action
        // twice.
        pendingAction.value = null
        chatBusy.value = true
        viewModelScope.launch {
            try {
                repo.executeAction(id)
                pollChat()
            } catch (e: ApiException) {
                chatError.value = e.message
            } finally {
                chatBusy.value = false
            }
        }
    }

    fun dismissPendingAction() {
        pendingAction.value = null
    }

    /** Trascrive un file audio. */
    suspend fun transcribeAudio(file: File): String = repo.transcribe(file)

    /** Audio per leggere un testo. */
    @Throws(IOException::class)
    suspend fun speakText(text: String): ByteArray? = repo.speak(text)

    private fun <T> launchLoad(
        state: MutableStateFlow<UiState<List<T>>>,
        force: Boolean,
        fetch: suspend () -> ListResponse<T>
    ) {
        if (!force && state.value is UiState.Ready<*>) return
        // On a forced reload, data already shown stays visible instead of reverting to Loading.
        if (state.value !is UiState.Ready<*>) state.value = UiState.Loading
        viewModelScope.launch { state.loadState(fetch) }
    }

}
