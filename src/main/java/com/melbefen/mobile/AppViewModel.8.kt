package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.GeocodeHit
import com.melbefen.mobile.data.GeocodeResult
import com.melbefen.mobile.data.RentalSaveResponse
import com.melbefen.mobile.data.VehicleBundleResponse
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.data.WaypointDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val vehicles: MutableStateFlow<UiState<List<VehicleDto>>>
    val vehicleBundle = MutableStateFlow<VehicleBundleResponse?>(null)
    private var bundleVehicleId: String? = null

    internal val repo: CrmRepository

    // --- Rentals mutations -------------------------------------------------

    /** Create (id == null) o update di un noleggio; ricarica noleggi ed elenchi. */
    suspend fun saveRental(id: String?, payload: JsonObject): RentalSaveResponse {
        // If the create or patch call throws, nothing is reloaded and the exception reaches the
        // caller.
        val res = if (id == null) repo.createRental(payload) else repo.patchRental(id, payload)
        loadRentals(force = true)
        // Runs after the rentals reload, so the result is returned only once both reloads have
        // finished.
        loadAll(force = true)
        return res
    }

    suspend fun deleteRental(id: String) {
        repo.deleteRental(id)
        loadRentals(force = true)
    }

    // --- WhatsApp ----------------------------------------------------------

    suspend fun markWhatsappSent(tripId: String) {
        repo.markWhatsappSent(tripId)
    }

    // --- Helper ------------------------------------------------------------

    suspend fun tripWaypoints(tripId: String): List<WaypointDto> = repo.waypoints(tripId)

    /** Geocoding di un indirizzo. */
    suspend fun geocodeAddress(query: String): GeocodeResult = repo.geocode(query)

    /** Autocomplete degli indirizzi; in caso di errore ritorna un elenco vuoto. */
    suspend fun geocodeSuggest(query: String): List<GeocodeHit> =
        runCatching { repo.geocodeSearch(query) }.getOrDefault(emptyList())

    /** Crea un cliente: ritorna il nuovo id e ricarica gli elenchi. */
    suspend fun createClient(payload: JsonObject): String {
        val id = repo.createClient(payload)
        loadAll(force = true)
        return id
    }

    /** Crea un mezzo: ritorna il nuovo id e ricarica gli elenchi. */
    suspend fun createVehicle(payload: JsonObject): String {
        val id = repo.createVehicle(payload)
        loadAll(force = true)
        return id
    }

    // --- Vehicles ----------------------------------------------------------

    /** Apre la scheda veicolo: azzera il bundle se cambia mezzo e lo ricarica. */
    fun openVehicleBundle(vehicleId: String) {
        // Clear the bundle only when the vehicle changes, so reopening the same vehicle keeps its
        // data on screen during the reload and another vehicle's data is never shown.
        if (bundleVehicleId != vehicleId) vehicleBundle.value = null
        // Set before the reload starts, because the reload drops any response whose id no longer
        // matches this field.
        bundleVehicleId = vehicleId
        reloadVehicleBundle(vehicleId)
    }

    fun reloadVehicleBundle(vehicleId: String) {
        // Runs in the background and returns at once; failures other than Unauthorized leave the
        // current bundle unchanged.
        viewModelScope.launch {
            runCatching { repo.vehicleBundle(vehicleId) }
                .onSuccess { bundle ->
                    // Scarta la risposta se nel frattempo l'utente ha aperto un altro mezzo.
                    if (bundleVehicleId == vehicleId) vehicleBundle.value = bundle
                }
                .onFailure { e ->
                    // Sessione non autorizzata → logout forzato.
                    if (e is ApiException.Unauthorized) forceLogout()
                }
        }
    }

    /**
     * Returns null when no vehicle in the current list has this id.
     */
    fun vehicleById(id: String): VehicleDto? =
        vehicles.value.itemsOrEmpty().firstOrNull { it.id == id }

    /** create (vehicleId == null) o update di un mezzo: ritorna l'id, ricarica l'elenco. */
    suspend fun saveVehicle(vehicleId: String?, payload: JsonObject): String {
        val out = if (vehicleId == null) repo.createVehicle(payload) else repo.patchVehicle(vehicleId, payload)
        loadAll(force = true)
        return out
    }

    suspend fun deleteVehicle(vehicleId: String) {
        repo.deleteVehicle(vehicleId)
        loadAll(force = true)
    }

    suspend fun addMaintenance(vehicleId: String, payload: JsonObject) {
        repo.addMaintenance(vehicleId, payload)
        // This returns before the bundle refresh finishes, and the refresh is dropped if another
        // vehicle has been opened by then.
        reloadVehicleBundle(vehicleId)
    }

    suspend fun updateMaintenance(vehicleId: String, logId: String, payload: JsonObject) {
        repo.updateMaintenance(vehicleId, logId, payload)
        reloadVehicleBundle(vehicleId)
    }
}
