package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CalcRouteResponse
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DdtCreateResponse
import com.melbefen.mobile.data.DdtListItem
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // Trip CRUD

    suspend fun deleteTrip(tripId: String) {
        repo.deleteTrip(tripId)
        // The detail is closed first because the trip no longer exists.
        closeTripDetail()
        loadAll(force = true)
    }

    suspend fun setTripStatus(tripId: String, status: String) {
        repo.setTripStatus(tripId, status)
        loadAll(force = true)
    }

    // Waypoints

    suspend fun addWaypoint(tripId: String, payload: JsonObject) {
        repo.createWaypoint(tripId, payload)
        reloadTripDetail(tripId)
    }

    suspend fun persistWaypoints(tripId: String, payloads: List<JsonObject>) {
        // Created one by one with no reload; if one call throws, the earlier waypoints stay
        // created and the later ones are skipped.
        payloads.forEach { repo.createWaypoint(tripId, it) }
    }

    // Failures are ignored.
    suspend fun calculateRouteSilent(tripId: String) {
        runCatching { repo.calculateRoute(tripId) }
    }

    suspend fun updateWaypoint(tripId: String, wid: String, payload: JsonObject) {
        repo.patchWaypoint(tripId, wid, payload)
        reloadTripDetail(tripId)
    }

    suspend fun removeWaypoint(tripId: String, wid: String) {
        repo.deleteWaypoint(tripId, wid)
        reloadTripDetail(tripId)
    }

    suspend fun calculateRoute(tripId: String): CalcRouteResponse {
        val res = repo.calculateRoute(tripId)
        reloadTripDetail(tripId)
        loadAll(force = true)
        return res
    }

    // DDT

    suspend fun createDdt(payload: JsonObject): DdtCreateResponse {
        val res = repo.createDdt(payload)
        // Reloads only if a trip detail is open, using that trip's id.
        tripDetail.value?.let { reloadTripDetail(it.tripId) }
        return res
    }

    @Throws(IOException::class)
    suspend fun downloadDdtPdf(ddtId: String): ByteArray = repo.ddtPdf(ddtId)

    fun loadDdts(force: Boolean = false) {
        if (!force && ddtList.value is UiState.Ready) return
        // Loading is shown only when no list is ready yet, so a forced refresh keeps the current
        // list on screen.
        if (ddtList.value !is UiState.Ready) ddtList.value = UiState.Loading
        viewModelScope.launch {
            try {
                val all = repo.ddts()
                ddtList.value = UiState.Ready(all, all.size)
            } catch (e: ApiException) {
                // Unauthorized logs out; other errors replace the list only if none is ready, so a
                // failed refresh keeps stale data.
                if (e is ApiException.Unauthorized) forceLogout()
                else if (ddtList.value !is UiState.Ready) ddtList.value = UiState.Failed(e.message ?: "Errore")
            } catch (e: CancellationException) {
                // Rethrown so cancellation of viewModelScope still stops the coroutine; the
                // generic Exception catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                if (ddtList.value !is UiState.Ready) {
                    val detail = (e.message ?: e.javaClass.simpleName).take(160)
                    ddtList.value = UiState.Failed("Errore dati: $detail")
                }
            }
        }
    }
}
