package com.melbefen.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.NotificationDto
import com.melbefen.mobile.data.VehicleDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repo: CrmRepository = (application as MelbeFenApp).container.repository
    private lateinit var vehicles: MutableStateFlow<UiState<List<VehicleDto>>>
    private lateinit var drivers: MutableStateFlow<UiState<List<DriverDto>>>
    private lateinit var notifications: MutableStateFlow<UiState<List<NotificationDto>>>
    private lateinit var notificationsUnread: MutableStateFlow<Int>
    private var loadJob: Job? = null
    private var lastLoadAt = 0L

    fun loadAll(force: Boolean) {
        lastLoadAt = SystemClock.elapsedRealtime()
        // Cancelling the previous job also cancels its child loads, so results from an older load
        // never overwrite a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            launchLoad(getTrips(), force) { repo.trips() }
            launchLoad(vehicles, force) { repo.vehicles() }
            launchLoad(drivers, force) { repo.drivers() }
            launchLoad(getClients(), force) { repo.clients() }
            launchLoad(getExpirations(), force) { repo.expirations() }
            launchLoad(getCash(), force) { repo.cash() }
            launchLoad(getVendors(), force) { repo.vendors() }
            launch { loadTask8() }
            launch { loadTask9() }
            launch { loadTask10() }
            launch { loadTask11() }
        }
    }

    // --- Notifiche in-app ---

    /** Carica le notifiche utente. */
    fun loadNotifications(force: Boolean = false) {
        // Data already loaded is reused unless force is true.
        if (!force && notifications.value is UiState.Ready) return
        // During a refresh, loaded data stays visible; only an empty screen switches to Loading.
        if (notifications.value !is UiState.Ready) notifications.value = UiState.Loading
        viewModelScope.launch {
            try {
                val r = repo.notifications()
                notifications.value = UiState.Ready(r.notifications, r.notifications.size)
                notificationsUnread.value = r.unread
            } catch (e: ApiException) {
                // An expired session logs out; other errors replace the state only when no data is
                // shown yet.
                when (e) {
                    is ApiException.Unauthorized -> forceLogout()
                    else -> if (notifications.value !is UiState.Ready) {
                        notifications.value = UiState.Failed(e.message ?: "Errore")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate; the generic catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                if (notifications.value !is UiState.Ready) {
                    // The message is capped at 160 characters.
                    notifications.value = UiState.Failed("Errore dati: ${(e.message ?: e.javaClass.simpleName).take(160)}")
                }
            }
        }
    }

    /** Segna una notifica come letta (aggiornamento ottimistico). */
    fun markNotificationRead(id: String) {
        notifications.value.let { cur ->
            if (cur is UiState.Ready && cur.data.any { it.id == id && !it.read }) {
                val updated = cur.data.map { if (it.id == id) it.copy(read = true) else it }
                notifications.value = UiState.Ready(updated, cur.total)
                // The count never goes below 0.
                notificationsUnread.value = (notificationsUnread.value - 1).coerceAtLeast(0)
            }
        }
        // Server failures are ignored and the local read state is not rolled back.
        viewModelScope.launch { runCatching { repo.markNotificationsRead(listOf(id)) } }
    }

    fun markAllNotificationsRead() {
        notifications.value.let { cur ->
            if (cur is UiState.Ready) {
                notifications.value = UiState.Ready(cur.data.map { it.copy(read = true) }, cur.total)
            }
        }
        notificationsUnread.value = 0
        viewModelScope.launch { runCatching { repo.markNotificationsRead(null) } }
    }

    /** Registra l'interesse per la geolocalizzazione GPS. Ritorna true se registrato. */
    suspend fun requestGpsInterest(): Boolean = repo.registerFeatureInterest("geolocalizzazione.gps")

    /** Registra la data tachigrafo di un veicolo o autista e, se riuscito, ricarica la relativa lista. */
    suspend fun recordTachograph(target: String, id: String, date: String): Boolean {
        val ok = repo.recordTachograph(target, id, date)
        // The list is reloaded only after a successful save; a failed reload is ignored and ok is
        // still returned.
        if (ok) runCatching {
            // Any target other than "vehicle" reloads drivers.
            when (target) {
                "vehicle" -> { val v = repo.vehicles(); vehicles.value = UiState.Ready(v.items, v.total) }
                else -> { val d = repo.drivers(); drivers.value = UiState.Ready(d.items, d.total) }
            }
        }
        return ok
    }

}
