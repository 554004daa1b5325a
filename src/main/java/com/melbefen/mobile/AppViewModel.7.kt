package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DdtCreateResponse
import com.melbefen.mobile.data.DdtUnloadResponse
import com.melbefen.mobile.data.MandateDto
import com.melbefen.mobile.data.MandateSaveResponse
import com.melbefen.mobile.data.MandateSendResponse
import com.melbefen.mobile.data.RentalRow
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val repo = CrmRepository(AppContainer.api, AppContainer.session)

    // ── Mandati SDD ────────────────────────────────────────────────────────
    val mandates = MutableStateFlow<UiState<List<MandateDto>>>(UiState.Loading)

    val rentals = MutableStateFlow<UiState<List<RentalRow>>>(UiState.Loading)

    private val tripDetail = MutableStateFlow<TripDetail?>(null)

    /**
     * Salva un DDT: crea se `id` è null, altrimenti aggiorna.
     * Ricarica la lista e, se il dettaglio corsa è aperto, lo rinfresca.
     */
    suspend fun saveDdtDoc(id: String?, payload: kotlinx.serialization.json.JsonObject): DdtCreateResponse {
        val result = if (id == null) {
            repo.createDdt(payload)
        } else {
            repo.patchDdt(id, payload)
            // The patch call returns nothing to use, so the response is built from the given id.
            DdtCreateResponse(ok = true, id = id)
        }
        loadDdts(force = true)
        // Reload the trip detail only when one is open, since the saved DDT may belong to it.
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
        val result = repo.unloadDdt(id, bytes, fileName, mime, note)
        loadDdts(force = true)
        return result
    }

    fun loadMandates(force: Boolean = false) {
        // Skip the request when data is already shown, unless `force` asks for a refresh.
        if (!force && mandates.value is UiState.Ready) return
        // Keep the old list visible during a refresh, so Loading only appears on the first load.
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
                // Rethrow cancellation so the coroutine stops; the generic `Exception` catch below
                // would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                if (mandates.value !is UiState.Ready) {
                    // Failed only replaces an empty screen; after a failed refresh the old list
                    // stays. The message falls back to the class name and is cut to 160
                    // characters.
                    mandates.value = UiState.Failed("Errore dati: ${(e.message ?: e.javaClass.simpleName).take(160)}")
                }
            }
        }
    }

    /** Crea (id null) o modifica un mandato. */
    suspend fun saveMandate(id: String?, payload: JsonObject): MandateSaveResponse {
        return if (id == null) {
            val r = repo.createMandate(payload)
            // `loadMandates` only launches the reload, so this returns before the list is
            // refreshed.
            loadMandates(force = true); r
        } else {
            repo.patchMandate(id, payload)
            loadMandates(force = true)
            MandateSaveResponse(id = id, ok = true)
        }
    }

    /**
     * If the delete throws, the reload is skipped and the error reaches the caller.
     */
    suspend fun deleteMandate(id: String) { repo.deleteMandate(id); loadMandates(force = true) }

    /** Invia il mandato. */
    suspend fun sendMandate(id: String): MandateSendResponse {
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
                // The rentals call returns a plain list, so the total is its size.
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

}
