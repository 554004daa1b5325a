package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.AssistantSettingsResponse
import com.melbefen.mobile.data.AssistantSettingsSaveResponse
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DisplayPrefsResponse
import com.melbefen.mobile.data.MailProvisionResponse
import com.melbefen.mobile.data.MailSessionResult
import com.melbefen.mobile.data.TokenStore
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.TripSaveResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val store = TokenStore(application)
    /**
     * The server URL is read only once, when the view model is created.
     */
    private val repo = CrmRepository(store.serverUrl())

    private val auth = MutableStateFlow<AuthState>(AuthState.Unknown)

    private val trips = MutableStateFlow<UiState<List<TripDto>>>(UiState.Idle)
    private val displayPrefs = MutableStateFlow(DisplayPrefsResponse())

    private val activeWorkspaceName = MutableStateFlow<String?>(null)

    // --- Posta --------------------------------------------------------------

    suspend fun mailSession(): MailSessionResult {
        val res = repo.gryonmailSession()
        // Sessione non più valida: si esce dall'account.
        if (res is MailSessionResult.Unauthorized) forceLogout()
        return res
    }

    suspend fun provisionMailbox(ragioneSociale: String): MailProvisionResponse =
        repo.provisionMailbox(ragioneSociale)

    // --- Profilo / workspace ------------------------------------------------

    suspend fun updateProfileName(name: String) {
        // The server is patched first, so if it throws, the local name and stored name stay
        // unchanged.
        repo.patchUserProfile(name)
        val trimmed = name.trim()
        // The current email is kept; if the state is not LoggedIn, the email becomes null.
        auth.value = AuthState.LoggedIn(trimmed, (auth.value as? AuthState.LoggedIn)?.userEmail)
        store.saveUserName(trimmed)
    }

    suspend fun updateWorkspaceName(name: String) {
        repo.patchWorkspaceName(name)
        activeWorkspaceName.value = name.trim()
        loadWorkspaces()
    }

    suspend fun updateActivityType(type: String) {
        repo.patchDisplayPrefs(buildJsonObject { put("activityType", type) })
        displayPrefs.value = displayPrefs.value.copy(activityType = type)
    }

    suspend fun updateFuelPrice(value: Double?) {
        repo.patchDisplayPrefs(buildJsonObject {
            // An explicit JSON null is sent so the stored price is cleared rather than left
            // untouched.
            if (value == null) put("fuelPriceEurPerLiter", JsonNull) else put("fuelPriceEurPerLiter", value)
        })
        displayPrefs.value = displayPrefs.value.copy(fuelPriceEurPerLiter = value)
    }

    suspend fun updateWhatsappTemplate(template: String) {
        repo.patchDisplayPrefs(buildJsonObject { put("whatsappTemplate", template) })
        // The raw template goes to the server, but a blank one is kept locally as null.
        displayPrefs.value = displayPrefs.value.copy(whatsappTemplate = template.trim().ifEmpty { null })
    }

    // --- Assistente ---------------------------------------------------------

    suspend fun loadAssistantSettings(): AssistantSettingsResponse = repo.assistantSettings()

    suspend fun saveAssistantSettings(
        allowedWorkspaceIds: List<String>,
        actionsEnabled: Boolean,
    ): AssistantSettingsSaveResponse {
        val body = buildJsonObject {
            putJsonArray("allowedWorkspaceIds") { allowedWorkspaceIds.forEach { add(it) } }
            put("actionsEnabled", actionsEnabled)
        }
        return repo.saveAssistantSettings(body)
    }

    // --- Dettaglio tratta ---------------------------------------------------

    val tripDetail = MutableStateFlow<TripDetail?>(null)

    fun openTripDetail(tripId: String) {
        // A detail holding just the id is shown at once, before the requests run.
        tripDetail.value = TripDetail(tripId)
        reloadTripDetail(tripId)
    }

    fun closeTripDetail() { tripDetail.value = null }

    fun reloadTripDetail(tripId: String) {
        viewModelScope.launch {
            try {
                // coroutineScope makes a failure in any of the three requests cancel the other two
                // and rethrow here, so the catch blocks below handle it instead of the view model
                // scope.
                coroutineScope {
                    val events = async { repo.tripActivityEvents(tripId) }
                    val history = async { repo.tripHistory(tripId) }
                    val stats = async { repo.tripStats(tripId) }
                    // The detail is replaced only once all three results have arrived, so a
                    // partial load never reaches the screen.
                    tripDetail.value = TripDetail(tripId, events.await(), history.await(), stats.await())
                }
            } catch (e: ApiException) {
                if (e is ApiException.Unauthorized) forceLogout()
                else tripDetail.value = TripDetail(tripId, generating = false, error = e.message)
            } catch (e: Exception) {
                tripDetail.value = TripDetail(tripId, generating = false, error = "Errore inatteso.")
            }
        }
    }

    fun tripById(id: String): TripDto? = trips.value.itemsOrEmpty().firstOrNull { it.id == id }

    suspend fun saveTrip(tripId: String?, payload: JsonObject): TripSaveResponse {
        val result = if (tripId == null) repo.createTrip(payload) else repo.patchTrip(tripId, payload)
        // A forced reload runs before returning, so callers see the trip list already updated.
        loadAll(force = true)
        return result
    }

}
