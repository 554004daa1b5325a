/*
 * Holds the signed-in session and the data of the app's modules as MutableStateFlows that screens
 * observe, and exposes methods that pass server calls to CrmRepository. At startup it restores the
 * stored session, and a saved token leads to loadAll and loadWorkspaces, which fill the shared
 * lists through UiState. The list loaders in this class skip a Ready list unless forced, set
 * Loading only when nothing is shown yet, and keep the list already on screen when a refresh
 * fails. Most save and delete methods call the repository first and then launch a forced reload of
 * the lists they change, returning before that reload finishes. An Unauthorized error seen by the
 * loaders or by guarded calls ends in forceLogout, which resets the shared state, while
 * switchWorkspace points the ApiClient at another workspace, clears module data and reloads
 * everything.
 */
package com.melbefen.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.AcciseDeclarationDto
import com.melbefen.mobile.data.AcciseGenerateResponse
import com.melbefen.mobile.data.AccisePeriodResponse
import com.melbefen.mobile.data.ApiClient
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.AssistantMessage
import com.melbefen.mobile.data.AssistantSettingsResponse
import com.melbefen.mobile.data.AssistantSettingsSaveResponse
import com.melbefen.mobile.data.AttachmentDto
import com.melbefen.mobile.data.AuthRepository
import com.melbefen.mobile.data.CalcRouteResponse
import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DataImportApplyResponse
import com.melbefen.mobile.data.DataImportExtractResponse
import com.melbefen.mobile.data.DdtCreateResponse
import com.melbefen.mobile.data.DdtListItem
import com.melbefen.mobile.data.DdtUnloadResponse
import com.melbefen.mobile.data.DisplayPrefsResponse
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.EmployeeDto
import com.melbefen.mobile.data.ExpirationDto
import com.melbefen.mobile.data.FuelCardImportRow
import com.melbefen.mobile.data.FuelCardProviderDto
import com.melbefen.mobile.data.FuelLogSaveResponse
import com.melbefen.mobile.data.FuelTankDto
import com.melbefen.mobile.data.FuelTankMovementsResponse
import com.melbefen.mobile.data.GeocodeHit
import com.melbefen.mobile.data.GeocodeResult
import com.melbefen.mobile.data.InvoiceDetailDto
import com.melbefen.mobile.data.InvoiceSyncResponse
import com.melbefen.mobile.data.InvoicesListResponse
import com.melbefen.mobile.data.ListResponse
import com.melbefen.mobile.data.MailProvisionResponse
import com.melbefen.mobile.data.MailSessionResult
import com.melbefen.mobile.data.MandateDto
import com.melbefen.mobile.data.MandateSaveResponse
import com.melbefen.mobile.data.MandateSendResponse
import com.melbefen.mobile.data.MarkPaidResponse
import com.melbefen.mobile.data.NotificationDto
import com.melbefen.mobile.data.PalletBalanceResponse
import com.melbefen.mobile.data.PendingAction
import com.melbefen.mobile.data.PermissionsResponse
import com.melbefen.mobile.data.ReceivedDetailDto
import com.melbefen.mobile.data.ReceivedListResponse
import com.melbefen.mobile.data.RentalRow
import com.melbefen.mobile.data.RentalSaveResponse
import com.melbefen.mobile.data.SignatureRequestDto
import com.melbefen.mobile.data.TokenStore
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.TripSaveResponse
import com.melbefen.mobile.data.VehicleBundleResponse
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.data.WarehouseCategoryDto
import com.melbefen.mobile.data.WarehouseDto
import com.melbefen.mobile.data.WarehouseItemDto
import com.melbefen.mobile.data.WarehouseMovementsResponse
import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.data.WorkspacesResponse
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Restituisce la lista di uno stato pronto, altrimenti una lista vuota. */
fun <T> UiState<List<T>>.itemsOrEmpty(): List<T> =
    (this as? UiState.Ready)?.data ?: emptyList()

// ─── Stato ────────────────────────────────────────────────────────────────────

sealed interface StartResult {
    // Result that ShiftsContext.onStart hands back: Continue and Idle carry no data, Blocked and
    // Failed carry one text, and Deviation pairs its reason with an allowOverride flag.
    data object Continue : StartResult
    data object Idle : StartResult
    data class Blocked(val reason: String) : StartResult
    data class Deviation(val reason: String, val allowOverride: Boolean) : StartResult
    data class Failed(val message: String) : StartResult
}

// ─── ViewModel ────────────────────────────────────────────────────────────────

/** Contesto condiviso con ShiftsScreen. */
data class ShiftsContext(
    val driverCode: String,
    val activeShift: ActiveShift?,
    val vehicle: String?,
    val operations: List<OperationDto>,
    val alerts: List<AlertDto>,
    val fuelDeviations: List<FuelDeviation>,
    val newPlans: List<WorkShiftDto>,
    val plannedAbsences: List<AbsenceDto>,
    val onStart: suspend (opId: String, activity: String, override: Boolean) -> StartResult,
    val onPause: suspend () -> Boolean,
    val onResume: suspend () -> Boolean,
    val onEnd: suspend () -> Boolean,
    val onConfirmPlan: suspend (workShiftId: String) -> Boolean,
    val onDeclinePlan: suspend (workShiftId: String, reason: String) -> Boolean,
    val onSendAbsence: suspend (absence: AbsenceDto) -> Boolean,
    val onDeleteAbsence: suspend (absenceId: String) -> Boolean,
)

/**
 * App state holder: a single ViewModel that owns auth + all module data.
 * Screens observe these flows.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Id of the vehicle whose bundle was opened last; reloadVehicleBundle drops any response for a
     * different id, so a slow reply for an earlier vehicle never replaces the current one.
     */
    private var bundleVehicleId: String? = null
    // Watermark per il polling: 'at' dell'ultimo messaggio visto.
    private var chatLastAt: String? = null
    // Orario (elapsedRealtime) dell'ultimo caricamento dati: per il refresh
    // solo se i dati sono "vecchi" (>2 min).
    private var lastLoadAt = 0L
    /**
     * Job of the latest loadAll batch; loadAll cancels it before starting the next batch.
     */
    private var loadJob: Job? = null
    /**
     * Job of the latest trip-detail reload; reloadTripDetail cancels it so only the newest reload
     * writes tripDetail.
     */
    private var tripDetailJob: Job? = null

    /**
     * One ApiClient is shared by authRepo and repo; switchWorkspace writes its workspaceId field
     * directly, so both repositories work through the same client afterwards.
     */
    private val client = ApiClient()
    /**
     * Local store handed to authRepo; this class also writes the biometric flag, the chosen
     * workspace and the user name into it.
     */
    private val store = TokenStore(app)
    private val authRepo = AuthRepository(client, store)
    /**
     * Internal rather than private, so other code in the module can reach the repository through
     * this model.
     */
    internal val repo = CrmRepository(client)

    /**
     * Stays Loading until init's restore finishes and picks LoggedOut or LoggedIn.
     */
    val auth = MutableStateFlow<AuthState>(AuthState.Loading)
    /**
     * Sign-in error text for the login screen; signIn clears it before each attempt.
     */
    val loginError = MutableStateFlow<String?>(null)
    /**
     * True while a sign-in request is running; signIn returns at once when it is set, so repeated
     * taps send only one request.
     */
    val loginBusy = MutableStateFlow(false)
    /** Biyometrik kapı açık/kilitli durumu. */
    val locked = MutableStateFlow(false)
    /**
     * Mirror of the stored lock preference; init replaces the default true with the restored
     * value, and relock only locks while it is true.
     */
    val biometricEnabled = MutableStateFlow(true)

    /**
     * Module lists start Idle; their loaders show Loading only when no Ready list exists, then
     * store Ready with data and total or, on a first load that fails, Failed.
     */
    val trips = MutableStateFlow<UiState<List<TripDto>>>(UiState.Idle)
    val vehicles = MutableStateFlow<UiState<List<VehicleDto>>>(UiState.Idle)
    val drivers = MutableStateFlow<UiState<List<DriverDto>>>(UiState.Idle)
    val clients = MutableStateFlow<UiState<List<ClientDto>>>(UiState.Idle)
    val expirations = MutableStateFlow<UiState<List<ExpirationDto>>>(UiState.Idle)
    val cash = MutableStateFlow<UiState<List<CashMovementDto>>>(UiState.Idle)
    val vendors = MutableStateFlow<UiState<List<VendorDto>>>(UiState.Idle)
    /**
     * loadAll does not fill this list; loadEmployees does, and the employee save and delete
     * methods call it themselves.
     */
    val employees = MutableStateFlow<UiState<List<EmployeeDto>>>(UiState.Idle)
    val ddtList = MutableStateFlow<UiState<List<DdtListItem>>>(UiState.Idle)
    val mandates = MutableStateFlow<UiState<List<MandateDto>>>(UiState.Idle)
    val rentals = MutableStateFlow<UiState<List<RentalRow>>>(UiState.Idle)
    val fuelTanks = MutableStateFlow<UiState<List<FuelTankDto>>>(UiState.Idle)
    val warehouses = MutableStateFlow<UiState<List<WarehouseDto>>>(UiState.Idle)
    /**
     * Plain lists instead of UiState: loadWarehouses fills them after the warehouse list succeeds,
     * and a failure there leaves them as they were; warehouseItemsFor and warehouseItemCount
     * filter items by warehouseId.
     */
    val warehouseItems = MutableStateFlow<List<WarehouseItemDto>>(emptyList())
    val warehouseCategories = MutableStateFlow<List<WarehouseCategoryDto>>(emptyList())
    val acciseProviders = MutableStateFlow<UiState<List<FuelCardProviderDto>>>(UiState.Idle)
    /**
     * Filled by loadAccise only after the providers call succeeds; a failed imports call keeps the
     * previous list.
     */
    val acciseImports = MutableStateFlow<List<FuelCardImportRow>>(emptyList())
    val notifications = MutableStateFlow<UiState<List<NotificationDto>>>(UiState.Idle)
    /**
     * Unread count taken from the server, lowered locally by markNotificationRead and set to 0 by
     * markAllNotificationsRead before the server answers.
     */
    val notificationsUnread = MutableStateFlow(0)
    /**
     * null means not known yet; workspace switch and logout set it back to null.
     */
    val invoicingAvailable = MutableStateFlow<Boolean?>(null)

    /** Resolved effective permissions of the signed-in user. */
    val permissions = MutableStateFlow<PermissionsResponse?>(null)
    /** User display prefs. */
    val displayPrefs = MutableStateFlow(DisplayPrefsResponse())
    /**
     * Last workspace list; forceLogout clears it, but resetWorkspaceData keeps it so
     * switchWorkspace can still build the new label straight away.
     */
    val workspaces = MutableStateFlow<WorkspacesResponse?>(null)
    /**
     * Holds either a workspace id or a value starting with 'group:' followed by an organization
     * id, as workspaceLabel reads it; init restores it from the stored session, and loadWorkspaces
     * fills it only while it is null.
     */
    val activeWorkspaceValue = MutableStateFlow<String?>(null)
    /**
     * Display label built by workspaceLabel from activeWorkspaceValue.
     */
    val activeWorkspaceName = MutableStateFlow<String?>(null)

    /**
     * null while no trip detail is open; openTripDetail puts a loading placeholder here and
     * reloadTripDetailBody replaces it with the loaded data.
     */
    val tripDetail = MutableStateFlow<TripDetail?>(null)
    val vehicleBundle = MutableStateFlow<VehicleBundleResponse?>(null)
    /**
     * Chat history; pollChat only adds to it, appending messages whose ids are not in the list
     * yet.
     */
    val chatMessages = MutableStateFlow<List<AssistantMessage>>(emptyList())
    val chatBusy = MutableStateFlow(false)
    val chatError = MutableStateFlow<String?>(null)
    /**
     * Action proposed by the latest chat reply, kept only when it has an id; confirmPendingAction
     * executes it and dismissPendingAction drops it.
     */
    val pendingAction = MutableStateFlow<PendingAction?>(null)
    /**
     * Credit balance from the latest chat reply, or null when that reply says credits are not
     * metered.
     */
    val chatBalance = MutableStateFlow<Int?>(null)

    init {
        viewModelScope.launch {
            // The biometric flag is applied before the token check, so the setting is correct even
            // when no one is signed in.
            val s = authRepo.restore()
            biometricEnabled.value = s.biometricLock
            // No saved token means the user has to sign in.
            if (s.token == null) {
                auth.value = AuthState.LoggedOut
            } else {
                // A restored session starts locked when the biometric lock is on, so the unlock
                // step comes before any data is shown.
                locked.value = s.biometricLock
                // Restoring the choice here means loadWorkspaces keeps it rather than taking the
                // server's active workspace.
                activeWorkspaceValue.value = s.workspaceId
                auth.value = AuthState.LoggedIn(s.userName, s.userEmail)
                // loadAll and loadWorkspaces only launch coroutines, so the session check below
                // runs while their requests are still in flight.
                loadAll()
                loadWorkspaces()
                // Token may be stale/expired: verify it with a session call.
                runCatching { authRepo.currentSession() }.onFailure { e ->
                    if (e is ApiException.Unauthorized) forceLogout()
                }
            }
        }
    }

    /**
     * Permission gate: exact string, `resource:*` wildcard, and `*` all-access,
     * with deniedPermissions checked first. Denies while permissions are not loaded.
     */
    fun can(required: String): Boolean {
        // Example: grants ['trips:*'] and required 'trips:edit' is not denied, has no '*' and no
        // exact match, so resource 'trips' is checked and 'trips:*' grants it; a name without a
        // colon uses the whole name, so 'reports' checks 'reports:*'.
        val p = permissions.value ?: return false
        // An exact denied entry wins over '*' and over an exact grant.
        if (required in p.deniedPermissions) return false
        // Base and extra grants are merged, so a grant in either list counts.
        val all = p.permissions + p.extraPermissions
        if (all.contains("*") || required in all) return true
        val resource = required.substringBefore(":")
        return all.contains("$resource:*")
    }

    fun signIn(email: String, password: String) {
        // A second submit while one request is running is ignored.
        if (loginBusy.value) return
        loginBusy.value = true
        loginError.value = null
        viewModelScope.launch {
            try {
                val user = authRepo.signIn(email, password)
                // Falls back to the typed email when the server user carries none.
                auth.value = AuthState.LoggedIn(user.name, user.email ?: email)
                // Same startup loads as in init, now with the fresh session.
                loadAll()
                loadWorkspaces()
            } catch (e: ApiException) {
                // Unauthorized gets a fixed wrong-credentials message; any other API error shows
                // its own message.
                loginError.value = when (e) {
                    is ApiException.Unauthorized -> "Email o password errati."
                    else -> e.message
                }
            } catch (e: Exception) {
                loginError.value = "Errore inatteso: riprova."
            } finally {
                // Reset in every outcome, so the login button works again after an error.
                loginBusy.value = false
            }
        }
    }

    // --- Autenticazione ---

    fun signOut() {
        viewModelScope.launch {
            // Server sign-out comes first, and forceLogout then clears the local state once that
            // call returns.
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
        // Locks only a signed-in user with the lock enabled, so the lock screen never covers the
        // login screen.
        if (biometricEnabled.value && auth.value is AuthState.LoggedIn) {
            locked.value = true
        }
    }

    /** Attiva/disattiva il blocco biometrico e lo salva nello store. */
    fun setBiometricLock(enabled: Boolean) {
        biometricEnabled.value = enabled
        // Switching the lock off also releases a current lock, so the user is not left on the lock
        // screen.
        if (!enabled) locked.value = false
        // The flows change at once; the store write follows in a coroutine.
        viewModelScope.launch { store.setBiometricLock(enabled) }
    }

    fun loadWorkspaces() {
        viewModelScope.launch {
            // Failures are swallowed by runCatching and leave the previous workspace values in
            // place.
            runCatching { repo.workspaces() }.onSuccess { ws ->
                workspaces.value = ws
                // Only a missing local choice is filled from the server's active value; a choice
                // restored in init or made by switchWorkspace stays.
                if (activeWorkspaceValue.value == null) {
                    activeWorkspaceValue.value = ws.activeValue
                }
                activeWorkspaceName.value =
                    workspaceLabel(ws, activeWorkspaceValue.value ?: ws.activeValue)
            }
        }
    }

    private fun workspaceLabel(ws: WorkspacesResponse, value: String?): String? {
        // Without a value, the label is the name of the item whose id matches activeWorkspaceId,
        // or null if none matches.
        if (value == null) return ws.items.firstOrNull { it.id == ws.activeWorkspaceId }?.name
        // Group values name the organization: with organizationName 'Nord' the label becomes
        // 'Tutto Nord', and an organization not in the groups list gives 'Tutto il gruppo'.
        if (value.startsWith("group:")) {
            val org = value.removePrefix("group:")
            return ws.groups.firstOrNull { it.organizationId == org }
                ?.organizationName?.let { "Tutto $it" } ?: "Tutto il gruppo"
        }
        // Any other value is taken as a workspace id; an id not in the list gives null.
        return ws.items.firstOrNull { it.id == value }?.name
    }

    /** Cambia il tenant con cui si opera e ricarica tutti i dati dal nuovo contesto. */
    fun switchWorkspace(value: String) {
        // Picking the current workspace again does nothing, so no reset or reload happens.
        if (value == activeWorkspaceValue.value) return
        // The client gets the new workspace before any reload starts.
        client.workspaceId = value
        activeWorkspaceValue.value = value
        // The label updates at once when the workspace list is already loaded.
        workspaces.value?.let { activeWorkspaceName.value = workspaceLabel(it, value) }
        viewModelScope.launch {
            // Order matters: save the choice, clear the old tenant's data so screens show Loading
            // instead of its lists, then force a full reload and refresh the workspace list.
            store.saveWorkspace(value)
            resetWorkspaceData()
            loadAll(force = true)
            loadWorkspaces()
        }
    }

    /** Azzera i dati dei moduli per ripartire dal nuovo tenant. */
    private fun resetWorkspaceData() {
        // Clears module data, permissions and prefs, but keeps auth, the lock, the workspace list
        // and choice, and the chat state, which forceLogout clears as well.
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
        tripDetail.value = null
        vehicleBundle.value = null
    }

    /** Logout lato client: azzera sessione e dati. */
    internal fun forceLogout() {
        // Resets auth, lock, module lists, workspace choice and chat history so the next user
        // starts from empty state.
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
        // Clearing the watermark makes the next pollChat start over instead of asking only for
        // messages newer than the previous session's last one.
        chatLastAt = null
    }

    /** Ricarica i dati solo se la sessione è valida e i dati sono vecchi. */
    fun refreshIfStale() {
        if (auth.value !is AuthState.LoggedIn) return
        // The threshold is 120000 ms: loaded at 1000000 ms and checked at 1130000 ms, the gap of
        // 130000 exceeds it and a forced reload runs; elapsedRealtime is unaffected by changes to
        // the wall clock.
        if (SystemClock.elapsedRealtime() - lastLoadAt > 2 * 60_000L) {
            loadAll(force = true)
        }
    }

    fun loadAll(force: Boolean = false, silent: Boolean = false) {
        // A silent reload (pull-to-refresh) refetches everything over the data already shown.
        val force = force || silent
        // Stamped when the load starts, so refreshIfStale measures from the last request and not
        // from the last success.
        lastLoadAt = SystemClock.elapsedRealtime()
        // The previous batch's coroutine is cancelled before a new one starts.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Each list goes through launchLoad, which skips a Ready list unless force is set.
            launchLoad(trips, force) { repo.trips() }
            launchLoad(vehicles, force) { repo.vehicles() }
            launchLoad(drivers, force) { repo.drivers() }
            launchLoad(clients, force) { repo.clients() }
            launchLoad(expirations, force) { repo.expirations() }
            launchLoad(cash, force) { loadCashMovements() }
            launchLoad(vendors, force) { repo.vendors() }
            // Permissions, prefs, the invoicing flag and notifications load in their own child
            // coroutines of this batch, apart from the list loads.
            launch { loadPermissions() }
            launch { loadDisplayPrefs() }
            launch { loadInvoicingAvailable() }
            launch { loadNotifications(force) }
        }
    }

    // --- Notifiche in-app ---

    /** Carica le notifiche utente. */
    fun loadNotifications(force: Boolean = false) {
        // Same caching as the other lists: a Ready list is kept unless forced, and Loading appears
        // only when nothing is shown yet.
        if (!force && notifications.value is UiState.Ready) return
        if (notifications.value !is UiState.Ready) notifications.value = UiState.Loading
        viewModelScope.launch {
            try {
                val r = repo.notifications()
                // total is simply the number of notifications returned.
                notifications.value = UiState.Ready(r.notifications, r.notifications.size)
                notificationsUnread.value = r.unread
            } catch (e: ApiException) {
                when (e) {
                    is ApiException.Unauthorized -> forceLogout()
                    else -> if (notifications.value !is UiState.Ready) {
                        // A failed refresh keeps the Ready list; only a first load becomes Failed.
                        notifications.value = UiState.Failed(e.message ?: "Errore")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load is not reported as a data error.
                throw e
            } catch (e: Exception) {
                if (notifications.value !is UiState.Ready) {
                    // The text is cut to 160 characters, and an exception without a message shows
                    // its class name.
                    notifications.value = UiState.Failed("Errore dati: ${(e.message ?: e.javaClass.simpleName).take(160)}")
                }
            }
        }
    }

    /** Segna una notifica come letta (aggiornamento ottimistico). */
    fun markNotificationRead(id: String) {
        // Optimistic update: local state changes first and the server call's outcome is ignored.
        notifications.value.let { cur ->
            if (cur is UiState.Ready && cur.data.any { it.id == id && !it.read }) {
                val updated = cur.data.map { if (it.id == id) it.copy(read = true) else it }
                notifications.value = UiState.Ready(updated, cur.total)
                // Runs only when that notification was found unread, and never goes below 0: an
                // unread count of 0 stays 0.
                notificationsUnread.value = (notificationsUnread.value - 1).coerceAtLeast(0)
            }
        }
        // The request is sent even when nothing changed locally.
        viewModelScope.launch { runCatching { repo.markNotificationsRead(listOf(id)) } }
    }

    fun markAllNotificationsRead() {
        notifications.value.let { cur ->
            if (cur is UiState.Ready) {
                notifications.value = UiState.Ready(cur.data.map { it.copy(read = true) }, cur.total)
            }
        }
        // Unlike markNotificationRead, the counter drops to 0 even when the list is not Ready.
        notificationsUnread.value = 0
        // An empty id list is what this call sends for marking everything, and its failure is
        // ignored.
        viewModelScope.launch { runCatching { repo.markNotificationsRead(emptyList()) } }
    }

    /** Registra l'interesse per la geolocalizzazione GPS. Ritorna true se registrato. */
    suspend fun requestGpsInterest(): Boolean = repo.registerFeatureInterest("geolocalizzazione.gps")

    /** Registra la data tachigrafo di un veicolo o autista e, se riuscito, ricarica la relativa lista. */
    suspend fun recordTachograph(target: String, id: String, date: String): Boolean {
        val ok = repo.recordTachograph(target, id, date)
        // Only after a successful record is the matching list refetched: target 'vehicle' reloads
        // vehicles and any other target reloads drivers; errors in that refetch are swallowed and
        // the method still returns true.
        if (ok) runCatching {
            when (target) {
                "vehicle" -> { val v = repo.vehicles(); vehicles.value = UiState.Ready(v.items, v.total) }
                else -> { val d = repo.drivers(); drivers.value = UiState.Ready(d.items, d.total) }
            }
        }
        return ok
    }

    // --- Posta --------------------------------------------------------------

    suspend fun mailSession(): MailSessionResult {
        val res = repo.gryonmailSession()
        // Sessione non più valida: si esce dall'account.
        if (res is MailSessionResult.Unauthorized) forceLogout()
        // The result goes back to the caller in every case, after the logout when unauthorized.
        return res
    }

    suspend fun provisionMailbox(ragioneSociale: String): MailProvisionResponse =
        repo.provisionMailbox(ragioneSociale)

    // --- Profilo / workspace ------------------------------------------------

    suspend fun updateProfileName(name: String) {
        // The patch runs first; if it throws, the shown name and the stored name stay unchanged.
        repo.patchUserProfile(name)
        // The trimmed name is shown and stored; the email is kept from the current state, or null
        // when no one is logged in.
        val trimmed = name.trim()
        auth.value = AuthState.LoggedIn(trimmed, (auth.value as? AuthState.LoggedIn)?.userEmail)
        store.saveUserName(trimmed)
    }

    suspend fun updateWorkspaceName(name: String) {
        repo.patchWorkspaceName(name)
        // Shown at once; loadWorkspaces then refreshes the list and rebuilds the label.
        activeWorkspaceName.value = name.trim()
        loadWorkspaces()
    }

    suspend fun updateActivityType(type: String) {
        repo.patchDisplayPrefs(buildJsonObject { put("activityType", type) })
        displayPrefs.value = displayPrefs.value.copy(activityType = type)
    }

    suspend fun updateFuelPrice(value: Double?) {
        repo.patchDisplayPrefs(buildJsonObject {
            // A null price is sent as an explicit JSON null rather than leaving the key out.
            if (value == null) put("fuelPriceEurPerLiter", JsonNull) else put("fuelPriceEurPerLiter", value)
        })
        displayPrefs.value = displayPrefs.value.copy(fuelPriceEurPerLiter = value)
    }

    suspend fun updateWhatsappTemplate(template: String) {
        repo.patchDisplayPrefs(buildJsonObject { put("whatsappTemplate", template) })
        // The raw text is sent, but locally a blank template becomes null: '  ' turns into null
        // and ' Hi ' into 'Hi'.
        displayPrefs.value = displayPrefs.value.copy(whatsappTemplate = template.trim().ifEmpty { null })
    }

    // --- Assistente ---------------------------------------------------------

    suspend fun loadAssistantSettings(): AssistantSettingsResponse = repo.assistantSettings()

    suspend fun saveAssistantSettings(
        allowedWorkspaceIds: List<String>,
        actionsEnabled: Boolean,
    ): AssistantSettingsSaveResponse {
        // Example: ids ['a','b'] with actions enabled give
        // {"allowedWorkspaceIds":["a","b"],"actionsEnabled":true}.
        val body = buildJsonObject {
            putJsonArray("allowedWorkspaceIds") { allowedWorkspaceIds.forEach { add(it) } }
            put("actionsEnabled", actionsEnabled)
        }
        return repo.saveAssistantSettings(body)
    }

    // --- Dettaglio tratta ---------------------------------------------------

    fun openTripDetail(tripId: String) {
        // A fresh placeholder with loading true and empty lists replaces any detail from another
        // trip before the reload starts.
        tripDetail.value = TripDetail(tripId)
        reloadTripDetail(tripId)
    }

    /**
     * Once this is null, createDdt, saveDdtDoc and deleteDdtDoc skip reloading a detail.
     */
    fun closeTripDetail() { tripDetail.value = null }

    fun reloadTripDetail(tripId: String) {
        // As in loadAll: an older reload still running must not overwrite a newer one.
        tripDetailJob?.cancel()
        tripDetailJob = viewModelScope.launch {
            try {
                // coroutineScope waits for every async part of reloadTripDetailBody and rethrows
                // the first failure, so one failed part fails the whole reload.
                coroutineScope {
                    reloadTripDetailBody(this@AppViewModel, tripId)
                }
            } catch (e: ApiException) {
                // Unauthorized logs out; any other API error replaces the detail with an error
                // state that has no data.
                if (e is ApiException.Unauthorized) forceLogout()
                else tripDetail.value = TripDetail(tripId, loading = false, error = e.message)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                tripDetail.value = TripDetail(tripId, loading = false, error = "Errore inatteso.")
            }
        }
    }

    /**
     * Searches only the loaded list, so it returns null while trips is not Ready.
     */
    fun tripById(id: String): TripDto? = trips.value.itemsOrEmpty().firstOrNull { it.id == id }

    suspend fun saveTrip(tripId: String?, payload: JsonObject): TripSaveResponse {
        val result = if (tripId == null) repo.createTrip(payload) else repo.patchTrip(tripId, payload)
        // loadAll only launches the reload, so the result is returned before the lists are fresh.
        loadAll(force = true)
        return result
    }

    // Trip CRUD

    suspend fun deleteTrip(tripId: String) {
        repo.deleteTrip(tripId)
        // The open detail is closed, since its trip has just been deleted.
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
        // Only the open detail is reloaded; the trip lists stay as they are.
        reloadTripDetail(tripId)
    }

    suspend fun persistWaypoints(tripId: String, payloads: List<JsonObject>) {
        // Creates run one after another with no reload; the first failure stops the rest and
        // leaves the earlier waypoints created.
        payloads.forEach { repo.createWaypoint(tripId, it) }
    }

    // Failures are ignored.
    suspend fun calculateRouteSilent(tripId: String) {
        // Nothing is reloaded afterwards either.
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
        // Refreshes both the detail and the main lists; the response is returned while they are
        // still loading.
        reloadTripDetail(tripId)
        loadAll(force = true)
        return res
    }

    // DDT

    suspend fun createDdt(payload: JsonObject): DdtCreateResponse {
        val res = repo.createDdt(payload)
        // Reloads whichever trip detail is open, not necessarily the DDT's own trip.
        tripDetail.value?.let { reloadTripDetail(it.tripId) }
        return res
    }

    @Throws(IOException::class)
    suspend fun downloadDdtPdf(ddtId: String): ByteArray = repo.ddtPdf(ddtId)

    fun loadDdts(force: Boolean = false) {
        // Not part of loadAll; with force false and a Ready list nothing is fetched.
        if (!force && ddtList.value is UiState.Ready) return
        if (ddtList.value !is UiState.Ready) ddtList.value = UiState.Loading
        viewModelScope.launch {
            try {
                val all = repo.ddts()
                ddtList.value = UiState.Ready(all, all.size)
            } catch (e: ApiException) {
                // Unauthorized logs out; any other API error becomes Failed only when no list is
                // shown.
                if (e is ApiException.Unauthorized) forceLogout()
                else if (ddtList.value !is UiState.Ready) ddtList.value = UiState.Failed(e.message ?: "Errore")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (ddtList.value !is UiState.Ready) {
                    val detail = (e.message ?: e.javaClass.simpleName).take(160)
                    ddtList.value = UiState.Failed("Errore dati: $detail")
                }
            }
        }
    }

    /**
     * Salva un DDT: crea se `id` è null, altrimenti aggiorna.
     * Ricarica la lista e, se il dettaglio corsa è aperto, lo rinfresca.
     */
    suspend fun saveDdtDoc(id: String?, payload: kotlinx.serialization.json.JsonObject): DdtCreateResponse {
        // Create returns the server's response; on update patchDdt's result is not used and a
        // success response with the same id is built locally.
        val result = if (id == null) {
            repo.createDdt(payload)
        } else {
            repo.patchDdt(id, payload)
            DdtCreateResponse(success = true, id = id)
        }
        // Both the DDT list and any open trip detail are reloaded, since the detail lists DDTs
        // too.
        loadDdts(force = true)
        tripDetail.value?.let { reloadTripDetail(it.tripId) }
        return result
    }

    suspend fun deleteDdtDoc(id: String) {
        repo.deleteDdt(id)
        loadDdts(force = true)
        tripDetail.value?.let { reloadTripDetail(it.tripId) }
    }

    /**
     * Carica la foto del DDT e ricarica la lista DDT.
     */
    suspend fun unloadDdt(
        id: String,
        bytes: ByteArray,
        fileName: String,
        mime: String,
        note: String?,
    ): DdtUnloadResponse {
        // Unlike saveDdtDoc, only the DDT list is reloaded and not the trip detail.
        val result = repo.unloadDdt(id, bytes, fileName, mime, note)
        loadDdts(force = true)
        return result
    }

    fun loadMandates(force: Boolean = false) {
        if (!force && mandates.value is UiState.Ready) return
        if (mandates.value !is UiState.Ready) mandates.value = UiState.Loading
        viewModelScope.launch {
            try {
                val res = repo.mandates()
                mandates.value = UiState.Ready(res.items, res.total)
            } catch (e: ApiException) {
                when (e) {
                    is ApiException.Unauthorized -> forceLogout()
                    else -> if (mandates.value !is UiState.Ready) mandates.value = UiState.Failed(e.message ?: "Errore")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (mandates.value !is UiState.Ready) {
                    mandates.value = UiState.Failed("Errore dati: ${(e.message ?: e.javaClass.simpleName).take(160)}")
                }
            }
        }
    }

    /** Crea (id null) o modifica un mandato. */
    suspend fun saveMandate(id: String?, payload: JsonObject): MandateSaveResponse {
        // Create returns the server's response; update builds a success response carrying the same
        // id.
        return if (id == null) {
            val r = repo.createMandate(payload)
            loadMandates(force = true); r
        } else {
            repo.patchMandate(id, payload)
            loadMandates(force = true)
            MandateSaveResponse(id = id, success = true)
        }
    }

    suspend fun deleteMandate(id: String) { repo.deleteMandate(id); loadMandates(force = true) }

    /** Invia il mandato. */
    suspend fun sendMandate(id: String): MandateSendResponse {
        // The mandates reload is launched before the send response is returned.
        val r = repo.sendMandate(id)
        loadMandates(force = true)
        return r
    }

    /** Scarica il PDF del mandato. */
    @Throws(IOException::class)
    suspend fun downloadMandatePdf(id: String): ByteArray = repo.mandatePdf(id)

    fun loadRentals(force: Boolean = false) {
        if (!force && rentals.value is UiState.Ready) return
        if (rentals.value !is UiState.Ready) rentals.value = UiState.Loading
        viewModelScope.launch {
            // Resiliente: una risposta malformata non deve bloccare la schermata.
            try {
                val list = repo.rentals()
                rentals.value = UiState.Ready(list, list.size)
            } catch (e: ApiException) {
                when (e) {
                    is ApiException.Unauthorized -> forceLogout()
                    else -> if (rentals.value !is UiState.Ready) rentals.value = UiState.Failed(e.message ?: "Errore")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (rentals.value !is UiState.Ready) {
                    rentals.value = UiState.Failed("Errore dati: ${(e.message ?: e.javaClass.simpleName).take(160)}")
                }
            }
        }
    }

    // --- Rentals mutations -------------------------------------------------

    /** Create (id == null) o update di un noleggio; ricarica noleggi ed elenchi. */
    suspend fun saveRental(id: String?, payload: JsonObject): RentalSaveResponse {
        val res = if (id == null) repo.createRental(payload) else repo.patchRental(id, payload)
        // Two reloads: the rentals list, then the main lists through loadAll.
        loadRentals(force = true)
        loadAll(force = true)
        return res
    }

    suspend fun deleteRental(id: String) {
        // Only rentals are reloaded here, unlike saveRental.
        repo.deleteRental(id)
        loadRentals(force = true)
    }

    // --- WhatsApp ----------------------------------------------------------

    suspend fun markWhatsappSent(tripId: String) {
        repo.markWhatsappSent(tripId)
        // Forced reload of the main lists once the server call returns.
        loadAll(force = true)
    }

    // --- Helper ------------------------------------------------------------

    suspend fun tripWaypoints(tripId: String): List<WaypointDto> = repo.waypoints(tripId)

    /** Geocoding di un indirizzo. */
    suspend fun geocodeAddress(query: String): GeocodeResult = repo.geocode(query)

    /** Autocomplete degli indirizzi; in caso di errore ritorna un elenco vuoto. */
    suspend fun geocodeSuggest(query: String): List<GeocodeHit> =
        runCatching { repo.geocodeSearch(query) }.getOrDefault(emptyList())

    /** Crea un cliente: ritorna il nuovo id e ricarica gli elenchi. */
    suspend fun createClient(payload: JsonObject): String? {
        // Returns the repository's id, which may be null, while the reload runs in the background.
        val id = repo.createClient(payload)
        loadAll(force = true)
        return id
    }

    /** Crea un mezzo: ritorna il nuovo id e ricarica gli elenchi. */
    suspend fun createVehicle(payload: JsonObject): String? {
        val id = repo.createVehicle(payload)
        loadAll(force = true)
        return id
    }

    // --- Vehicles ----------------------------------------------------------

    /** Apre la scheda veicolo: azzera il bundle se cambia mezzo e lo ricarica. */
    fun openVehicleBundle(vehicleId: String) {
        // Clearing only when the vehicle changes keeps the current bundle on screen while the same
        // vehicle reloads and hides another vehicle's data.
        if (bundleVehicleId != vehicleId) vehicleBundle.value = null
        // Set before the reload, so the check on its response matches this vehicle.
        bundleVehicleId = vehicleId
        reloadVehicleBundle(vehicleId)
    }

    fun reloadVehicleBundle(vehicleId: String) {
        viewModelScope.launch {
            // No loading flag is set: the bundle keeps its value until a response arrives, and
            // failures other than Unauthorized leave it unchanged.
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

    fun vehicleById(id: String): VehicleDto? =
        vehicles.value.itemsOrEmpty().firstOrNull { it.id == id }

    /** create (vehicleId == null) o update di un mezzo: ritorna l'id, ricarica l'elenco. */
    suspend fun saveVehicle(vehicleId: String?, payload: JsonObject): String? {
        // null id creates the vehicle, any other id patches it; both paths force a reload of the
        // main lists.
        val out = if (vehicleId == null) repo.createVehicle(payload) else repo.patchVehicle(vehicleId, payload)
        loadAll(force = true)
        return out
    }

    suspend fun deleteVehicle(vehicleId: String) {
        repo.deleteVehicle(vehicleId)
        loadAll(force = true)
    }

    suspend fun addMaintenance(vehicleId: String, payload: JsonObject) {
        // Maintenance changes refresh only the vehicle bundle, not the vehicle list.
        repo.addMaintenance(vehicleId, payload)
        reloadVehicleBundle(vehicleId)
    }

    suspend fun updateMaintenance(vehicleId: String, logId: String, payload: JsonObject) {
        repo.updateMaintenance(vehicleId, logId, payload)
        reloadVehicleBundle(vehicleId)
    }

    suspend fun deleteMaintenance(vehicleId: String, logId: String) {
        repo.deleteMaintenance(vehicleId, logId)
        reloadVehicleBundle(vehicleId)
    }

    // ── Anagrafiche: autisti ──
    suspend fun createDriver(payload: JsonObject): String? {
        val r = repo.createDriver(payload)
        loadAll(force = true)
        return r
    }

    // ── Anagrafiche: fornitori ──
    suspend fun createVendor(payload: JsonObject): String? {
        val r = repo.createVendor(payload)
        loadAll(force = true)
        return r
    }

    // ── Anagrafiche: clienti ──
    fun clientById(id: String): ClientDto? =
        clients.value.itemsOrEmpty().firstOrNull { it.id == id }

    // ── Anagrafiche: autisti (singolo) ──
    fun driverById(id: String): DriverDto? =
        drivers.value.itemsOrEmpty().firstOrNull { it.id == id }

    // ── Anagrafiche: fornitori (singolo) ──
    fun vendorById(id: String): VendorDto? =
        vendors.value.itemsOrEmpty().firstOrNull { it.id == id }

    suspend fun saveClient(id: String?, payload: JsonObject): String? {
        // A null id means a new client, so create is used; any other id patches that record. The
        // saved id is returned only after the reload has finished.
        val savedId = if (id == null) repo.createClient(payload) else repo.patchClient(id, payload)
        // loadAll only launches coroutines and returns, so the caller gets savedId while the lists
        // are still reloading.
        loadAll(force = true)
        return savedId
    }

    suspend fun deleteClient(id: String) {
        repo.deleteClient(id)
        loadAll(force = true)
    }

    suspend fun saveDriver(id: String?, payload: JsonObject): String? {
        val savedId = if (id == null) repo.createDriver(payload) else repo.patchDriver(id, payload)
        loadAll(force = true)
        return savedId
    }

    suspend fun deleteDriver(id: String) {
        repo.deleteDriver(id); loadAll(force = true)
    }

    suspend fun saveVendor(id: String?, payload: JsonObject): String? {
        val savedId = if (id == null) repo.createVendor(payload) else repo.patchVendor(id, payload)
        loadAll(force = true)
        return savedId
    }

    suspend fun deleteVendor(id: String) {
        repo.deleteVendor(id); loadAll(force = true)
    }

    // ── Anagrafiche: movimenti cassa (singolo) ──
    fun cashById(id: String): CashMovementDto? =
        cash.value.itemsOrEmpty().firstOrNull { it.id == id }

    suspend fun saveCashMovement(id: String?, payload: JsonObject): String? {
        // null id creates a movement, otherwise that movement is patched; the cash list reloads
        // through loadAll.
        val savedId =
            if (id == null) repo.createCashMovement(payload) else repo.patchCashMovement(id, payload)
        loadAll(force = true)
        return savedId
    }

    suspend fun deleteCashMovement(id: String) {
        repo.deleteCashMovement(id); loadAll(force = true)
    }

    // ── Anagrafiche: dipendenti (detail) ──
    fun employeeById(id: String): EmployeeDto? =
        employees.value.itemsOrEmpty().firstOrNull { it.id == id }

    private val session = TokenStore(app)
    private val locationManager = DriverLocationManager(app)
    /** userId Supabase della sessione (base dei puntamenti Presenze). */
    private var sessionUserId: String? = null

    // ── Dipendenti ─────────────────────────────────────────────────────────────

    fun loadEmployees(force: Boolean) {
        // With force false and a Ready list nothing is fetched; Loading replaces only a state that
        // holds no list.
        if (!force && employees.value is UiState.Ready) return
        if (employees.value !is UiState.Ready) employees.value = UiState.Loading
        viewModelScope.launch {
            try {
                val list = repo.employees()
                employees.value = UiState.Ready(list, list.size)
            } catch (e: ApiException.Unauthorized) {
                // This branch must stay above the general ApiException catch, which would
                // otherwise take Unauthorized as well.
                forceLogout()
            } catch (e: ApiException) {
                if (employees.value !is UiState.Ready) employees.value = UiState.Failed(e.message ?: "Errore")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (employees.value !is UiState.Ready) {
                    val why = (e.message ?: e.javaClass.simpleName).take(160)
                    employees.value = UiState.Failed("Errore dati: $why")
                }
            }
        }
    }

    suspend fun saveEmployee(id: String?, payload: JsonObject): String? {
        val res = if (id == null) repo.createEmployee(payload) else repo.patchEmployee(id, payload)
        // Employees are reloaded on their own because loadAll does not load them.
        loadEmployees(force = true); loadAll(force = true)
        return res
    }

    suspend fun deleteEmployee(id: String) {
        repo.deleteEmployee(id); loadEmployees(force = true); loadAll(force = true)
    }

    /**
     * Attachments are keyed by a kind string and the employee id: payslips use 'payslip' and
     * signature documents 'signature', and only payslip uploads pass a period.
     */
    suspend fun payslips(employeeId: String) = repo.attachments("payslip", employeeId)
    suspend fun signatureDocs(employeeId: String) = repo.attachments("signature", employeeId)
    suspend fun uploadPayslip(employeeId: String, bytes: ByteArray, fileName: String, mime: String, period: String?): AttachmentDto? =
        repo.uploadAttachment(bytes, fileName, mime, "payslip", employeeId, period)
    suspend fun uploadSignatureDoc(employeeId: String, bytes: ByteArray, fileName: String, mime: String): AttachmentDto? =
        repo.uploadAttachment(bytes, fileName, mime, "signature", employeeId, null)
    @Throws(IOException::class)
    suspend fun downloadAttachment(id: String) = repo.downloadAttachment(id)

    // ── Modulo Autografi ───────────────────────────────────────────────────────

    suspend fun signatureRequests(employeeId: String): List<SignatureRequestDto> = repo.signatureRequests(employeeId, null)
    /**
     * Signature request calls go straight to the repository, with no reload and no logout
     * handling.
     */
    suspend fun sendSignatureRequest(payload: JsonObject) { repo.createSignatureRequest(payload) }
    suspend fun cancelSignatureRequest(id: String) { repo.cancelSignatureRequest(id) }
    @Throws(IOException::class)
    suspend fun signatureEvidence(id: String) = repo.signatureEvidence(id)
    @Throws(IOException::class)
    suspend fun signatureSignedDoc(id: String) = repo.signatureSignedDocument(id)

    // ── Serbatoi di carburante ─────────────────────────────────────────────────

    fun loadFuelTanks(force: Boolean = false) {
        if (!force && fuelTanks.value is UiState.Ready) return
        if (fuelTanks.value !is UiState.Ready) fuelTanks.value = UiState.Loading
        viewModelScope.launch {
            try {
                val list = repo.fuelTanks()
                fuelTanks.value = UiState.Ready(list, list.size)
            } catch (e: ApiException.Unauthorized) {
                forceLogout()
            } catch (e: ApiException) {
                // Failed is shown only on a first load; a failed refresh keeps the tanks already
                // listed.
                if (fuelTanks.value !is UiState.Ready) fuelTanks.value = UiState.Failed(e.message ?: "Errore")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (fuelTanks.value !is UiState.Ready) {
                    fuelTanks.value = UiState.Failed("Errore dati: " + (e.message ?: e.javaClass.simpleName).take(160))
                }
            }
        }
    }

    suspend fun saveFuelTank(id: String?, payload: JsonObject) {
        // Returns nothing; both the create and the patch path end in a forced tank reload.
        if (id == null) repo.createFuelTank(payload) else repo.patchFuelTank(id, payload)
        loadFuelTanks(force = true)
    }

    suspend fun deleteFuelTank(id: String) {
        repo.deleteFuelTank(id); loadFuelTanks(force = true)
    }

    suspend fun fillFuelTank(id: String, payload: JsonObject) {
        // A fill also reloads the main lists on top of the tanks.
        repo.fillFuelTank(id, payload); loadFuelTanks(force = true); loadAll(force = true)
    }

    suspend fun fuelTankMovements(id: String): FuelTankMovementsResponse = repo.fuelTankMovements(id)

    /**
     * Both reloads are launched after the repository returns, and its response is then handed
     * back.
     */
    suspend fun createFuelLog(payload: JsonObject): FuelLogSaveResponse = repo.createFuelLog(payload).also { loadFuelTanks(true); loadAll(true) }
    suspend fun deleteFuelLog(id: String) { repo.deleteFuelLog(id); loadFuelTanks(true); loadAll(true) }

    fun loadAccise(force: Boolean = false) {
        if (!force && acciseProviders.value is UiState.Ready) return
        // Non bloccare mai la UI su "Caricamento…" se abbiamo già dati validi:
        // il refresh in background non disturba l'utente.
        if (acciseProviders.value !is UiState.Ready) {
            acciseProviders.value = UiState.Loading
        }
        viewModelScope.launch {
            try {
                // Providers decide the state; imports are requested only after providers succeed.
                val provs = repo.fuelCardProviders()
                acciseProviders.value = UiState.Ready(provs, provs.size)
                // Gli import sono facoltativi: un errore qui non tocca i fornitori
                runCatching { acciseImports.value = repo.fuelCardImports() }
            } catch (e: ApiException) {
                when (e) {
                    is ApiException.Unauthorized -> forceLogout()
                    // Solo se non avevamo già dati, mostra la schermata di errore
                    // a tutto schermo; in refresh silenzioso NON cancelliamo la lista
                    // già a video.
                    else -> if (acciseProviders.value !is UiState.Ready) {
                        acciseProviders.value = UiState.Failed(e.message ?: "Errore")
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (acciseProviders.value !is UiState.Ready) {
                    val detail = e.message ?: e.javaClass.simpleName
                    acciseProviders.value = UiState.Failed("Errore dati: ${detail.take(160)}")
                }
            }
        }
    }
    /**
     * Creating a provider forces a reload of providers and imports.
     */
    suspend fun createFuelCardProvider(payload: JsonObject): String? = repo.createFuelCardProvider(payload).also { loadAccise(true) }
    suspend fun accisePeriod(year: String, quarter: String): AccisePeriodResponse = repo.accisePeriod(year, quarter)
    suspend fun acciseDeclaration(id: String): AcciseDeclarationDto? = repo.acciseDeclaration(id)
    suspend fun generateAcciseDeclaration(payload: JsonObject): AcciseGenerateResponse = repo.generateAcciseDeclaration(payload).also { loadAccise(true) }
    suspend fun patchAcciseDeclaration(id: String, payload: JsonObject): AcciseDeclarationDto? = repo.patchAcciseDeclaration(id, payload)
    @Throws(IOException::class)
    suspend fun downloadAcciseDeclarationPdf(id: String): ByteArray = repo.acciseDeclarationPdf(id)

    // Se la sessione è scaduta forza il logout (ritorno al Login) e rilancia l'errore.
    @Throws(ApiException.Unauthorized::class)
    private suspend fun <T> guarded(block: suspend () -> T): T {
        // Unauthorized clears the session and is rethrown so the caller stops as well; any other
        // exception passes through unchanged.
        try {
            return block()
        } catch (e: ApiException.Unauthorized) {
            forceLogout()
            throw e
        }
    }

    /**
     * Invoice calls feed no flow, so guarded is what still turns an expired session into a logout
     * here.
     */
    @Throws(ApiException.Unauthorized::class)
    suspend fun fetchInvoices(section: String, year: Int, page: Int, q: String, status: String): InvoicesListResponse =
        guarded { repo.invoicesList(section, year, page, q, status) }

    @Throws(ApiException.Unauthorized::class)
    suspend fun fetchReceivedInvoices(year: Int, page: Int, q: String, recStatus: String): ReceivedListResponse =
        guarded { repo.receivedInvoicesList(year, page, q, recStatus) }

    /** Carica il dettaglio di una fattura emessa. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun invoiceDetail(id: String): InvoiceDetailDto? = guarded { repo.invoiceDetail(id) }

    /** Carica il dettaglio di una fattura fornitore ricevuta. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun receivedInvoiceDetail(id: String): ReceivedDetailDto? =
        guarded { repo.receivedInvoiceDetail(id) }

    /** Segna pagata/non pagata una fattura attiva. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun markInvoicePaid(id: String, paid: Boolean, paidAt: String?): MarkPaidResponse =
        guarded { repo.markInvoicePaid(id, paid, paidAt) }

    /** Sincronizza una fattura. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun syncInvoice(id: String): InvoiceSyncResponse = guarded { repo.syncInvoice(id) }

    /** Elimina una fattura attiva. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun deleteInvoiceDoc(id: String) {
        guarded { repo.deleteInvoice(id) }
    }

    /** Imposta lo stato di gestione di una fattura ricevuta. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun setReceivedInvoiceStatus(id: String, managementStatus: String) {
        guarded { repo.setReceivedInvoiceStatus(id, managementStatus) }
    }

    @Throws(ApiException.Unauthorized::class)
    suspend fun downloadInvoicePdf(id: String): ByteArray = guarded { repo.invoicePdf(id) }
    @Throws(ApiException.Unauthorized::class)
    suspend fun downloadReceivedInvoicePdf(id: String): ByteArray =
        guarded { repo.receivedInvoicePdf(id) }

    // ── Magazzino ────────────────────────────────────────────────────────
    /** Articoli di un magazzino. */
    fun warehouseItemsFor(warehouseId: String): List<WarehouseItemDto> =
        warehouseItems.value.filter { it.warehouseId == warehouseId }
    /** Numero articoli di un magazzino. */
    fun warehouseItemCount(warehouseId: String): Int =
        warehouseItems.value.count { it.warehouseId == warehouseId }

    fun loadWarehouses(force: Boolean = false) {
        // Loading is shown only when no Ready list exists, so a refresh keeps the warehouses
        // visible.
        if (!force && warehouses.value is UiState.Ready) return
        if (warehouses.value !is UiState.Ready) warehouses.value = UiState.Loading
        viewModelScope.launch {
            try {
                val page = repo.warehouses()
                // Items and categories are fetched only after this list succeeds.
                warehouses.value = UiState.Ready(page.items, page.total)
                // Items and categories are best effort; their failures are ignored.
                runCatching { warehouseItems.value = repo.warehouseItems().items }
                runCatching { warehouseCategories.value = repo.warehouseCategories(null) }
            } catch (e: ApiException) {
                if (e is ApiException.Unauthorized) {
                    forceLogout()
                } else if (warehouses.value !is UiState.Ready) {
                    warehouses.value = UiState.Failed(e.message ?: "Errore")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (warehouses.value !is UiState.Ready) {
                    warehouses.value = UiState.Failed("Errore dati: " + (e.message ?: e.javaClass.simpleName).take(160))
                }
            }
        }
    }

    /**
     * Either branch returns an id and reloads warehouses, which also refetches items and
     * categories.
     */
    suspend fun saveWarehouse(id: String?, payload: JsonObject): String =
        (if (id == null) repo.createWarehouse(payload) else repo.patchWarehouse(id, payload)).also { loadWarehouses(true) }

    suspend fun deleteWarehouse(id: String) {
        repo.deleteWarehouse(id); loadWarehouses(true)
    }

    /**
     * Items reload only through loadWarehouses, so each item change refetches the warehouse list
     * too.
     */
    suspend fun saveWarehouseItem(id: String?, payload: JsonObject): String =
        (if (id == null) repo.createWarehouseItem(payload) else repo.patchWarehouseItem(id, payload)).also { loadWarehouses(true) }

    suspend fun deleteWarehouseItem(id: String) {
        repo.deleteWarehouseItem(id); loadWarehouses(true)
    }

    suspend fun warehouseItemMovements(itemId: String): WarehouseMovementsResponse = repo.warehouseItemMovements(itemId)

    suspend fun addWarehouseMovement(itemId: String, payload: JsonObject) {
        // A new movement reloads warehouses, items and categories together.
        repo.createWarehouseMovement(itemId, payload); loadWarehouses(true)
    }

    suspend fun deleteWarehouseMovement(itemId: String, movId: String) {
        repo.deleteWarehouseMovement(itemId, movId); loadWarehouses(true)
    }

    // Failures are ignored; the list keeps its last value.
    private suspend fun reloadWarehouseCategories() {
        runCatching {
            warehouseCategories.value = repo.warehouseCategories(null)
        }
    }

    suspend fun saveWarehouseCategory(id: String?, payload: JsonObject): String {
        val newId = if (id == null) {
            repo.createWarehouseCategory(payload)
        } else {
            repo.patchWarehouseCategory(id, payload)
            // Update returns the given id; create returns the id from the server.
            id
        }
        reloadWarehouseCategories()
        return newId
    }

    suspend fun deleteWarehouseCategory(id: String) {
        repo.deleteWarehouseCategory(id)
        reloadWarehouseCategories()
    }

    suspend fun seedWarehouseCategories(): Int {
        // The repository's count is returned once the category list has been refetched.
        val count = repo.seedWarehouseCategories()
        reloadWarehouseCategories()
        return count
    }

    suspend fun palletBalance(counterpartyId: String): PalletBalanceResponse =
        repo.palletBalance(counterpartyId)

    suspend fun createPalletMovement(payload: JsonObject) {
        // No flow holds pallet data, so pallet changes reload nothing here.
        repo.createPalletMovement(payload)
    }

    suspend fun patchPalletMovement(id: String, payload: JsonObject) {
        repo.patchPalletMovement(id, payload)
    }

    suspend fun deletePalletMovement(id: String) {
        repo.deletePalletMovement(id)
    }

    @Throws(IOException::class)
    suspend fun palletStatement(counterpartyId: String): ByteArray =
        repo.palletStatement(counterpartyId)

    @Throws(ApiException.Unauthorized::class)
    suspend fun importExtract(
        entity: String,
        fileName: String,
        mimeType: String,
        dataBase64: String,
    ): DataImportExtractResponse =
        guarded { repo.extractImport(entity, fileName, mimeType, dataBase64) }

    @Throws(ApiException.Unauthorized::class)
    suspend fun importApply(
        entity: String,
        mode: String,
        records: List<Map<String, String>>,
    ): DataImportApplyResponse {
        // Each record becomes an object of string fields: entity 'clients', mode 'm' and records
        // [{name: 'A'}] give {"entity":"clients","mode":"m","records":[{"name":"A"}]}.
        val body = buildJsonObject {
            put("entity", entity)
            put("mode", mode)
            putJsonArray("records") {
                for (rec in records) {
                    add(buildJsonObject {
                        for ((k, v) in rec) put(k, v)
                    })
                }
            }
        }
        val result = guarded { repo.applyImport(body) }
        // Reloads only on success; employees need their own reload because loadAll leaves them
        // out.
        if (result.success) {
            loadAll(true)
            if (entity == "employees") loadEmployees(true)
        }
        return result
    }

    @Throws(ApiException.Unauthorized::class)
    suspend fun exportCsv(entityKey: String): ByteArray =
        guarded { repo.exportCsv(entityKey) }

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
        /**
         * Only ApiException is caught here; other exceptions reach the caller.
         */
        try {
            val res = repo.chatMessages(chatLastAt)
            if (res.messages.isNotEmpty()) {
                // Matching by id keeps a message that comes back again from being added twice.
                val known = chatMessages.value.map { it.id }.toSet()
                val fresh = res.messages.filter { it.id !in known }
                if (fresh.isNotEmpty()) chatMessages.value = chatMessages.value + fresh
                // The watermark moves to the last message's 'at'; if that is null, the old
                // watermark stays.
                chatLastAt = res.messages.lastOrNull()?.at ?: chatLastAt
            } else if (chatLastAt == null) {
                // A first poll with no messages starts the watermark at the server's 'now', so
                // later polls ask only for newer messages.
                chatLastAt = res.now
            }
        } catch (e: ApiException) {
            // Unauthorized logs out; other API errors are swallowed silently.
            if (e is ApiException.Unauthorized) forceLogout()
        }
    }

    fun sendChat(text: String, viaVoice: Boolean = false) {
        val msg = text.trim()
        // Blank text, or a request already running, is ignored.
        if (msg.isBlank() || chatBusy.value) return
        chatBusy.value = true
        chatError.value = null
        viewModelScope.launch {
            try {
                val res = repo.chat(msg, viaVoice)
                // A proposed action without an id is dropped.
                pendingAction.value = res.pendingAction?.takeIf { it.id != null }
                // When credits come back, a metered account shows its balance and an unmetered one
                // sets null; without credits the balance stays as it was.
                res.credits?.let { chatBalance.value = if (it.metered) it.balance else null }
                // The chat list is never filled from this response; new messages reach it only
                // through pollChat.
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
        // The action is cleared before the request, so a second tap finds no id and returns.
        val id = pendingAction.value?.id ?: return
        pendingAction.value = null
        chatBusy.value = true
        viewModelScope.launch {
            try {
                repo.executeAction(id)
                pollChat()
            } catch (e: ApiException) {
                // The error text is shown in the chat; the busy flag is reset in finally whatever
                // happens.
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
        // Skips a Ready list unless forced; Loading appears only when no list is shown, so a
        // forced refresh keeps the current list visible.
        if (!force && state.value is UiState.Ready<*>) return
        if (state.value !is UiState.Ready<*>) state.value = UiState.Loading
        launchLoad(fetch, state)
    }

}
