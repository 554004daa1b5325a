package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.AttachmentDto
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.EmployeeDto
import com.melbefen.mobile.data.FuelTankDto
import com.melbefen.mobile.data.FuelTankMovementsResponse
import com.melbefen.mobile.data.SignatureRequestDto
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// ─── Stato ────────────────────────────────────────────────────────────────────

sealed interface StartResult {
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

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SessionStore(application)
    private val locationManager = DriverLocationManager(application)
    /**
     * Must be assigned before any load or repository call. Inside a launched load the access error
     * lands in the generic catch as "Errore dati"; in the suspend functions it propagates to the
     * caller.
     */
    private lateinit var repo: CrmRepository

    /** userId Supabase della sessione (base dei puntamenti Presenze). */
    private var sessionUserId: String? = null

    val employees = MutableStateFlow<UiState<List<EmployeeDto>>>(UiState.Idle)
    val fuelTanks = MutableStateFlow<UiState<List<FuelTankDto>>>(UiState.Idle)

    // ── Dipendenti ─────────────────────────────────────────────────────────────

    fun loadEmployees(force: Boolean) {
        if (!force && employees.value is UiState.Ready) return
        // Loading is shown only when there is no list yet, so a forced refresh keeps the current
        // list on screen until new data arrives.
        if (employees.value !is UiState.Ready) employees.value = UiState.Loading
        viewModelScope.launch {
            try {
                val list = repo.employees()
                employees.value = UiState.Ready(list, list.size)
            } catch (e: ApiException.Unauthorized) {
                // An expired session logs out instead of showing an error, and the state is left
                // as it was.
                forceLogout()
            } catch (e: ApiException) {
                // A failed refresh never replaces a list already loaded; only the first load can
                // end in Failed.
                if (employees.value !is UiState.Ready) employees.value = UiState.Failed(e.message ?: "Errore")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (employees.value !is UiState.Ready) {
                    // Capped at 160 characters so a long exception message stays readable in the
                    // UI.
                    val why = (e.message ?: e.javaClass.simpleName).take(160)
                    employees.value = UiState.Failed("Errore dati: $why")
                }
            }
        }
    }

    suspend fun saveEmployee(id: String?, payload: JsonObject): String {
        // A null id creates the employee, any other id patches it; the result of either call is
        // returned.
        val res = if (id == null) repo.createEmployee(payload) else repo.patchEmployee(id, payload)
        // loadEmployees only launches its fetch, so this function returns before the refreshed
        // list arrives.
        loadEmployees(force = true); loadAll(force = true)
        return res
    }

    suspend fun deleteEmployee(id: String) {
        repo.deleteEmployee(id); loadEmployees(force = true); loadAll(force = true)
    }

    /**
     * Both lists come from the same attachments endpoint, told apart by the "payslip" or
     * "signature" kind.
     */
    suspend fun payslips(employeeId: String) = repo.attachments("payslip", employeeId)
    suspend fun signatureDocs(employeeId: String) = repo.attachments("signature", employeeId)
    /**
     * Only payslips carry a period; signature documents are uploaded with a null period.
     */
    suspend fun uploadPayslip(employeeId: String, bytes: ByteArray, fileName: String, mime: String, period: String?): AttachmentDto =
        repo.uploadAttachment(bytes, fileName, mime, "payslip", employeeId, period)
    suspend fun uploadSignatureDoc(employeeId: String, bytes: ByteArray, fileName: String, mime: String): AttachmentDto =
        repo.uploadAttachment(bytes, fileName, mime, "signature", employeeId, null)
    @Throws(IOException::class)
    suspend fun downloadAttachment(id: String) = repo.downloadAttachment(id)

    // ── Modulo Autografi ───────────────────────────────────────────────────────

    suspend fun signatureRequests(employeeId: String): List<SignatureRequestDto> = repo.signatureRequests(employeeId, null)
    suspend fun sendSignatureRequest(payload: JsonObject) { repo.createSignatureRequest(payload) }
    suspend fun cancelSignatureRequest(id: String) { repo.cancelSignatureRequest(id) }
    @Throws(IOException::class)
    suspend fun signatureEvidence(id: String) = repo.signatureEvidence(id)
    @Throws(IOException::class)
    suspend fun signatureSignedDoc(id: String) = repo.signatureSignedDocument(id)

    // ── Serbatoi di carburante ─────────────────────────────────────────────────

    fun loadFuelTanks(force: Boolean = false) {
        if (!force && fuelTanks.value is UiState.Ready) return
        // Same rule as employees: keep loaded tanks visible during a refresh, and never overwrite
        // them with Failed.
        if (fuelTanks.value !is UiState.Ready) fuelTanks.value = UiState.Loading
        viewModelScope.launch {
            try {
                val list = repo.fuelTanks()
                fuelTanks.value = UiState.Ready(list, list.size)
            } catch (e: ApiException.Unauthorized) {
                forceLogout()
            } catch (e: ApiException) {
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
        if (id == null) repo.createFuelTank(payload) else repo.patchFuelTank(id, payload)
        loadFuelTanks(force = true)
    }

    suspend fun deleteFuelTank(id: String) {
        repo.deleteFuelTank(id); loadFuelTanks(force = true)
    }

    suspend fun fillFuelTank(id: String, payload: JsonObject) {
        // A fill also triggers loadAll, unlike save and delete, which refresh only the tank list.
        repo.fillFuelTank(id, payload); loadFuelTanks(force = true); loadAll(force = true)
    }

    suspend fun fuelTankMovements(id: String): FuelTankMovementsResponse = repo.fuelTankMovements(id)

}
