package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiClient
import com.melbefen.mobile.data.ApiException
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Loading/data/error triplet used by every screen. */
sealed interface UiState<out T> {
    /**
     * Idle means no request has been made yet; Loading means one is running.
     */
    data object Idle : UiState<Nothing>
    data object Loading : UiState<Nothing>
    data class Ok<T>(val data: T) : UiState<T>
    data class Err(val message: String) : UiState<Nothing>
}

sealed interface AuthState {
    data object Loading : AuthState
    data object LoggedOut : AuthState
    data class LoggedIn(val userName: String?, val userEmail: String?) : AuthState
}

/**
 * App state holder: a single ViewModel that owns auth + all module data.
 * Screens observe these flows.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private var bundleVehicleId: String? = null
    private var chatLastAt: String? = null
    private var lastLoadAt = 0L
    private var loadJob: Job? = null

    private val client = ApiClient()
    private val store = TokenStore(app)
    private val authRepo = AuthRepository(client, store)
    private val repo = CrmRepository(client)

    /**
     * Stays Loading until the stored session has been read in init.
     */
    val auth = MutableStateFlow<AuthState>(AuthState.Loading)
    val loginError = MutableStateFlow<String?>(null)
    val loginBusy = MutableStateFlow(false)
    /** Biyometrik kapı açık/kilitli durumu. */
    val locked = MutableStateFlow(false)
    val biometricEnabled = MutableStateFlow(true)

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
    val warehouseCategories = MutableStateFlow<List<WarehouseCategoryDto>>(emptyList())
    val acciseProviders = MutableStateFlow<UiState<List<FuelCardProviderDto>>>(UiState.Idle)
    val acciseImports = MutableStateFlow<List<FuelCardImportRow>>(emptyList())
    val notifications = MutableStateFlow<UiState<List<NotificationDto>>>(UiState.Idle)
    val notificationsUnread = MutableStateFlow(0)
    /**
     * Null means availability is not known yet, as distinct from false.
     */
    val invoicingAvailable = MutableStateFlow<Boolean?>(null)

    /** Resolved effective permissions of the signed-in user. */
    val permissions = MutableStateFlow<PermissionsResponse?>(null)
    /** User display prefs. */
    val displayPrefs = MutableStateFlow<DisplayPrefsResponse?>(DisplayPrefsResponse())
    val workspaces = MutableStateFlow<WorkspacesResponse?>(null)
    val activeWorkspaceValue = MutableStateFlow<String?>(null)
    val activeWorkspaceName = MutableStateFlow<String?>(null)

    init {
        viewModelScope.launch {
            val s = authRepo.restore()
            // Read even when logged out, so the setting reflects the stored choice before the next
            // sign-in.
            biometricEnabled.value = s.biometricLock
            if (s.token == null) {
                auth.value = AuthState.LoggedOut
            } else {
                // The biometric gate is only raised when there is a stored session to protect.
                locked.value = s.biometricLock
                activeWorkspaceValue.value = s.workspaceId
                auth.value = AuthState.LoggedIn(s.userName, s.userEmail)
                // Data loading starts before the token is verified. If the session call below
                // fails with Unauthorized, forceLogout runs afterwards.
                loadAll()
                loadWorkspaces()
                // Token may be stale/expired: verify it with a session call.
                runCatching { authRepo.currentSession() }.onFailure { e ->
                    if (e is ApiException.Unauthorized) forceLogout()
                }
            }
        }
    }

    val tripDetail = MutableStateFlow<TripDetail?>(null)
    val vehicleBundle = MutableStateFlow<VehicleBundleResponse?>(null)
    val chatMessages = MutableStateFlow<List<AssistantMessage>>(emptyList())
    val chatBusy = MutableStateFlow(false)
    val chatError = MutableStateFlow<String?>(null)
    val pendingAction = MutableStateFlow<PendingAction?>(null)
    val chatBalance = MutableStateFlow<Int?>(null)

    /**
     * Permission gate: exact string, `resource:*` wildcard, and `*` all-access,
     * with deniedPermissions checked first. Denies while permissions are not loaded.
     */
    fun can(required: String): Boolean {
        // Until permissions arrive every check fails, so gated actions stay hidden rather than
        // briefly showing.
        val p = permissions.value ?: return false
        // Denied entries win over everything, including `*` and `resource:*`, so one permission
        // can be carved out of a wildcard grant.
        if (required in p.deniedPermissions) return false
        val all = p.permissions + p.extraPermissions
        if (all.contains("*") || required in all) return true
        // For "trips:edit" the resource is "trips", and "trips:*" matches. A string with no colon
        // is its own resource, so "trips" is matched by "trips:*" too.
        val resource = required.substringBefore(":")
        return all.contains("$resource:*")
    }

    fun signIn(email: String, password: String) {
        // Set before launching the coroutine, so a second tap while a sign-in is running returns
        // here instead of starting another request.
        if (loginBusy.value) return
        loginBusy.value = true
        loginError.value = null
        viewModelScope.launch {
            try {
                val user = authRepo.signIn(email, password)
                // Falls back to the typed email when the server returns none.
                auth.value = AuthState.LoggedIn(user.name, user.email ?: email)
                loadAll()
                loadWorkspaces()
            } catch (e: ApiException) {
                loginError.value = when (e) {
                    is ApiException.Unauthorized -> "Email o password errati."
                    else -> e.message
                }
            } catch (e: Exception) {
                loginError.value = "Errore inatteso: riprova."
            } finally {
                // Cleared on success and on every failure path, so the login button never stays
                // disabled.
                loginBusy.value = false
            }
        }
    }

}
