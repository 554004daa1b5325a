package com.melbefen.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiClient
import com.melbefen.mobile.data.AssistantMessage
import com.melbefen.mobile.data.AuthRepository
import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DdtListItem
import com.melbefen.mobile.data.DisplayPrefsResponse
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.EmployeeDto
import com.melbefen.mobile.data.ExpirationDto
import com.melbefen.mobile.data.FuelCardImportRow
import com.melbefen.mobile.data.FuelCardProviderDto
import com.melbefen.mobile.data.FuelTankDto
import com.melbefen.mobile.data.MandateDto
import com.melbefen.mobile.data.NotificationDto
import com.melbefen.mobile.data.PendingAction
import com.melbefen.mobile.data.PermissionsResponse
import com.melbefen.mobile.data.RentalRow
import com.melbefen.mobile.data.TokenStore
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VehicleBundleResponse
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.data.WarehouseCategoryDto
import com.melbefen.mobile.data.WarehouseDto
import com.melbefen.mobile.data.WarehouseItemDto
import com.melbefen.mobile.data.WorkspacesResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * State holder dell'app: tiene la sessione e i dati caricati dal server.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val client = ApiClient()
    private val store = TokenStore(application)
    private val authRepo = AuthRepository(client, store)
    internal val repo = CrmRepository(client, store)

    val auth = MutableStateFlow<AuthState>(AuthState.Loading)

    // Blocco biometrico.
    val locked = MutableStateFlow(false)
    val biometricEnabled = MutableStateFlow(false)

    val trips = MutableStateFlow<UiState<List<TripDto>>>(UiState.Idle)

    val vehicles = MutableStateFlow<UiState<List<VehicleDto>>>(UiState.Idle)

    val drivers = MutableStateFlow<UiState<List<DriverDto>>>(UiState.Idle)

    val clients = MutableStateFlow<UiState<List<ClientDto>>>(UiState.Idle)

    val expirations = MutableStateFlow<UiState<List<ExpirationDto>>>(UiState.Idle)

    val cash = MutableStateFlow<UiState<List<CashMovementDto>>>(UiState.Idle)

    val vendors = MutableStateFlow<UiState<List<VendorDto>>>(UiState.Idle)

    val employees = MutableStateFlow<UiState<List<EmployeeDto>>>(UiState.Idle)

    val ddtList = MutableStateFlow<UiState<List<DdtListItem>>>(UiState.Idle)

    val mandates = MutableStateFlow<UiState<List<MandateDto>>>(UiState.Idle)

    val rentals = MutableStateFlow<UiState<List<RentalRow>>>(UiState.Idle)

    val fuelTanks = MutableStateFlow<UiState<List<FuelTankDto>>>(UiState.Idle)

    val warehouses = MutableStateFlow<UiState<List<WarehouseDto>>>(UiState.Idle)
    val warehouseItems = MutableStateFlow<List<WarehouseItemDto>>(emptyList())
    val warehouseCategories =
        MutableStateFlow<List<WarehouseCategoryDto>>(emptyList())

    val acciseProviders =
        MutableStateFlow<UiState<List<FuelCardProviderDto>>>(UiState.Idle)
    val acciseImports = MutableStateFlow<List<FuelCardImportRow>>(emptyList())

    val notifications =
        MutableStateFlow<UiState<List<NotificationDto>>>(UiState.Idle)
    val notificationsUnread = MutableStateFlow(0)
    val invoicingAvailable = MutableStateFlow<Boolean?>(null)
    val permissions = MutableStateFlow<PermissionsResponse?>(null)
    // Differenziazione vista per l'app mobile.
    val displayPrefs = MutableStateFlow<DisplayPrefsResponse?>(null)

    // Workspace / tenant con cui si opera.
    val workspaces = MutableStateFlow<WorkspacesResponse?>(null)
    val activeWorkspaceValue = MutableStateFlow<String?>(null)
    val activeWorkspaceName = MutableStateFlow<String?>(null)

    // Dettaglio operativo del viaggio attualmente aperto (null = nessuno aperto).
    val tripDetail = MutableStateFlow<TripDetail?>(null)

    val vehicleBundle = MutableStateFlow<VehicleBundleResponse?>(null)

    val chatMessages = MutableStateFlow<List<AssistantMessage>>(emptyList())
    val pendingAction = MutableStateFlow<PendingAction?>(null)
    private var chatLastAt: String? = null

    // Orario (elapsedRealtime) dell'ultimo caricamento dati: per il refresh
    // solo se i dati sono "vecchi" (>2 min).
    private var lastLoadAt = 0L

    // --- Autenticazione ---

    fun signOut() {
        viewModelScope.launch {
            authRepo.signOut()
            forceLogout()
        }
    }

    /** Sblocca l'app. */
    fun unlock() {
        locked.value = false
    }

    /** Ri-blocca l'app se il blocco è attivo e la sessione è valida. */
    fun relock() {
        // The app relocks only with an active session, so the logged-out screen is never hidden
        // behind the lock.
        if (biometricEnabled.value && auth.value is AuthState.LoggedIn) {
            locked.value = true
        }
    }

    /** Attiva/disattiva il blocco biometrico e lo salva nello store. */
    fun setBiometricLock(enabled: Boolean) {
        biometricEnabled.value = enabled
        // Turning the lock off also unlocks, so the app cannot stay locked with the lock disabled.
        if (!enabled) locked.value = false
        viewModelScope.launch { store.setBiometricLock(enabled) }
    }

    fun loadWorkspaces() {
        viewModelScope.launch {
            // A failed request is ignored, and the previous workspaces, value and label stay as
            // they were.
            runCatching { repo.workspaces() }.onSuccess { ws ->
                workspaces.value = ws
                // The server's active value is taken only when nothing is chosen yet, so a local
                // choice is never overwritten by a later reload.
                if (activeWorkspaceValue.value == null) {
                    activeWorkspaceValue.value = ws.activeValue
                }
                // The label follows the chosen value and falls back to the server's active value.
                activeWorkspaceName.value =
                    workspaceLabel(ws, activeWorkspaceValue.value ?: ws.activeValue)
            }
        }
    }

    /**
     * Builds the label for a workspace value. Null looks up the server's active workspace id, and
     * a value like "group:42" shows the group of organization "42" as "Tutto <name>". An unknown
     * id returns null.
     */
    private fun workspaceLabel(ws: WorkspacesResponse, value: String?): String? {
        if (value == null) return ws.items.firstOrNull { it.id == ws.activeWorkspaceId }?.name
        if (value.startsWith("group:")) {
            val org = value.removePrefix("group:")
            return ws.groups.firstOrNull { it.organizationId == org }
                ?.organizationName?.let { "Tutto $it" } ?: "Tutto il gruppo"
        }
        return ws.items.firstOrNull { it.id == value }?.name
    }

    /** Cambia il tenant con cui si opera e ricarica tutti i dati dal nuovo contesto. */
    fun switchWorkspace(value: String) {
        // Choosing the workspace already in use returns early, so its data is not wiped and
        // reloaded for nothing.
        if (value == activeWorkspaceValue.value) return
        // The client gets the new workspace before any reload starts, so every request from
        // loadAll and loadWorkspaces goes to the new tenant.
        client.setWorkspaceId(value)
        activeWorkspaceValue.value = value
        workspaces.value?.let { activeWorkspaceName.value = workspaceLabel(it, value) }
        viewModelScope.launch {
            store.saveWorkspace(value)
            // Data is cleared before the forced reload, so screens show no rows from the previous
            // tenant while the new ones load.
            resetWorkspaceData()
            loadAll(force = true)
            // This runs after the switch has set activeWorkspaceValue, so it refreshes the list
            // and label but keeps the chosen value.
            loadWorkspaces()
        }
    }

    /** Azzera i dati dei moduli per ripartire dal nuovo tenant. */
    private fun resetWorkspaceData() {
        trips.value = UiState.Idle
        vehicles.value = UiState.Idle
        drivers.value = UiState.Idle
        clients.value = UiState.Idle
        expirations.value = UiState.Idle
        cash.value = UiState.Idle
        vendors.value = UiState.Idle
        employees.value = UiState.Idle
        ddtList.value = UiState.Idle
        mandates.value = UiState.Idle
        rentals.value = UiState.Idle
        fuelTanks.value = UiState.Idle
        warehouses.value = UiState.Idle
        warehouseItems.value = emptyList()
        warehouseCategories.value = emptyList()
        acciseProviders.value = UiState.Idle
        acciseImports.value = emptyList()
        notifications.value = UiState.Idle
        notificationsUnread.value = 0
        invoicingAvailable.value = null
        permissions.value = null
        // Display prefs go back to a default object rather than null, unlike permissions.
        displayPrefs.value = DisplayPrefsResponse()
        tripDetail.value = null
        vehicleBundle.value = null
    }

    /** Logout lato client: azzera sessione e dati. */
    internal fun forceLogout() {
        // Unlike resetWorkspaceData, this also clears the workspaces, the active value and name,
        // and the chat with its pending action.
        auth.value = AuthState.LoggedOut
        locked.value = false
        trips.value = UiState.Idle
        vehicles.value = UiState.Idle
        drivers.value = UiState.Idle
        clients.value = UiState.Idle
        expirations.value = UiState.Idle
        cash.value = UiState.Idle
        vendors.value = UiState.Idle
        employees.value = UiState.Idle
        ddtList.value = UiState.Idle
        mandates.value = UiState.Idle
        rentals.value = UiState.Idle
        fuelTanks.value = UiState.Idle
        warehouses.value = UiState.Idle
        warehouseItems.value = emptyList()
        warehouseCategories.value = emptyList()
        acciseProviders.value = UiState.Idle
        acciseImports.value = emptyList()
        notifications.value = UiState.Idle
        notificationsUnread.value = 0
        invoicingAvailable.value = null
        permissions.value = null
        displayPrefs.value = DisplayPrefsResponse()
        workspaces.value = null
        activeWorkspaceValue.value = null
        activeWorkspaceName.value = null
        tripDetail.value = null
        vehicleBundle.value = null
        chatMessages.value = emptyList()
        pendingAction.value = null
        chatLastAt = null
    }

    /** Ricarica i dati solo se la sessione è valida e i dati sono vecchi. */
    fun refreshIfStale() {
        if (auth.value !is AuthState.LoggedIn) return
        // The limit is 2 × 60,000 = 120,000 ms. Elapsed realtime is used so that changes to the
        // wall clock do not affect the check.
        if (SystemClock.elapsedRealtime() - lastLoadAt > 2 * 60_000L) {
            loadAll(force = true)
        }
    }
}
