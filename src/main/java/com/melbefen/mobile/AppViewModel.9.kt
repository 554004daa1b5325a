package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.EmployeeDto
import com.melbefen.mobile.data.VendorDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each list starts as Loading, so the ById lookups below pass a Loading state to itemsOrEmpty
     * until a load replaces it.
     */
    private val drivers = MutableStateFlow<UiState<List<DriverDto>>>(UiState.Loading)
    private val clients = MutableStateFlow<UiState<List<ClientDto>>>(UiState.Loading)
    private val cash = MutableStateFlow<UiState<List<CashMovementDto>>>(UiState.Loading)
    private val vendors = MutableStateFlow<UiState<List<VendorDto>>>(UiState.Loading)
    private val employees = MutableStateFlow<UiState<List<EmployeeDto>>>(UiState.Loading)

    private val repo: CrmRepository = CrmRepository(application)

    suspend fun deleteMaintenance(vehicleId: String, logId: String) {
        repo.deleteMaintenance(vehicleId, logId)
        // Only this vehicle's bundle is reloaded after the log is removed, not the other lists.
        reloadVehicleBundle(vehicleId)
    }

    // ── Anagrafiche: autisti ──
    suspend fun createDriver(payload: JsonObject): String {
        val r = repo.createDriver(payload)
        // Every write in this class is followed by this reload. It runs only after the repo call
        // returns, so if that call throws, nothing is reloaded and the exception reaches the
        // caller.
        loadAll(force = true)
        return r
    }

    // ── Anagrafiche: fornitori ──
    suspend fun createVendor(payload: JsonObject): String {
        val r = repo.createVendor(payload)
        loadAll(force = true)
        return r
    }

    // ── Anagrafiche: clienti ──
    fun clientById(id: String): ClientDto? =
        itemsOrEmpty(clients.value).firstOrNull { it.id == id }

    // ── Anagrafiche: autisti (singolo) ──
    fun driverById(id: String): DriverDto? =
        itemsOrEmpty(drivers.value).firstOrNull { it.id == id }

    // ── Anagrafiche: fornitori (singolo) ──
    fun vendorById(id: String): VendorDto? =
        itemsOrEmpty(vendors.value).firstOrNull { it.id == id }

    suspend fun saveClient(id: String?, payload: JsonObject): String {
        // A null id means a new client, so create is used; any other id patches that record. The
        // repo's message is returned only after the reload has finished.
        val msg = if (id == null) repo.createClient(payload) else repo.patchClient(id, payload)
        loadAll(force = true)
        return msg
    }

    suspend fun deleteClient(id: String) {
        repo.deleteClient(id)
        loadAll(force = true)
    }

    suspend fun saveDriver(id: String?, payload: JsonObject): String {
        val msg = if (id == null) repo.createDriver(payload) else repo.patchDriver(id, payload)
        loadAll(force = true)
        return msg
    }

    suspend fun deleteDriver(id: String) {
        repo.deleteDriver(id); loadAll(force = true)
    }

    suspend fun saveVendor(id: String?, payload: JsonObject): String {
        val msg = if (id == null) repo.createVendor(payload) else repo.patchVendor(id, payload)
        loadAll(force = true)
        return msg
    }

    suspend fun deleteVendor(id: String) {
        repo.deleteVendor(id); loadAll(force = true)
    }

    // ── Anagrafiche: movimenti cassa (singolo) ──
    fun cashById(id: String): CashMovementDto? =
        itemsOrEmpty(cash.value).firstOrNull { it.id == id }

    /**
     * A null id creates the movement and any other id patches it, as in saveClient.
     */
    suspend fun saveCashMovement(id: String?, payload: JsonObject): String {
        val msg =
            if (id == null) repo.createCashMovement(payload) else repo.patchCashMovement(id, payload)
        loadAll(force = true)
        return msg
    }

    suspend fun deleteCashMovement(id: String) {
        repo.deleteCashMovement(id); loadAll(force = true)
    }

    // ── Anagrafiche: dipendenti (detail) ──
    fun employeeById(id: String): EmployeeDto? =
        itemsOrEmpty(employees.value).firstOrNull { it.id == id }

}
