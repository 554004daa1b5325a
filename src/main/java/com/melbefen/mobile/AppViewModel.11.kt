package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.AcciseDeclarationDto
import com.melbefen.mobile.data.AcciseGenerateResponse
import com.melbefen.mobile.data.AccisePeriodResponse
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.FuelCardProviderDto
import com.melbefen.mobile.data.FuelLogSaveResponse
import com.melbefen.mobile.data.InvoicesListResponse
import com.melbefen.mobile.data.ReceivedListResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val repo = CrmRepository(application.applicationContext)

    val acciseProviders = MutableStateFlow<UiState<List<FuelCardProviderDto>>>(UiState.Idle)
    /**
     * The reloads run only after the create returns; if it throws, nothing is refreshed and the
     * error reaches the caller.
     */
    suspend fun createFuelLog(payload: JsonObject): FuelLogSaveResponse = repo.createFuelLog(payload).also { loadFuelTanks(true); loadAll(true) }
    /**
     * A failed delete throws before either reload runs.
     */
    suspend fun deleteFuelLog(id: String) { repo.deleteFuelLog(id); loadFuelTanks(true); loadAll(true) }

    fun loadAccise(force: Boolean = false) {
        // Without force, a Ready list is kept and no request is made; force refetches silently
        // over the list already shown.
        if (!force && acciseProviders.value is UiState.Ready) return
        // Non bloccare mai la UI su "Caricamento…" se abbiamo già dati validi:
        // il refresh in background non disturba l'utente.
        if (acciseProviders.value !is UiState.Ready) {
            acciseProviders.value = UiState.Loading
        }
        viewModelScope.launch {
            try {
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
                // Rethrow cancellation so the generic catch below never turns a cancelled load,
                // such as when the ViewModel is cleared, into a Failed state.
                throw e
            } catch (e: Exception) {
                if (acciseProviders.value !is UiState.Ready) {
                    // A null message falls back to the exception class name, and the text is cut
                    // to 160 characters.
                    val detail = e.message ?: e.javaClass.simpleName
                    acciseProviders.value = UiState.Failed("Errore dati: ${detail.take(160)}")
                }
            }
        }
    }
    /**
     * A forced reload keeps the current list on screen while providers are refetched.
     */
    suspend fun createFuelCardProvider(payload: JsonObject): String = repo.createFuelCardProvider(payload).also { loadAccise(true) }
    suspend fun accisePeriod(year: String, quarter: String): AccisePeriodResponse = repo.accisePeriod(year, quarter)
    suspend fun acciseDeclaration(id: String): AcciseDeclarationDto = repo.acciseDeclaration(id)
    /**
     * Reload providers with force so the change shows without dropping the current list to
     * Loading.
     */
    suspend fun generateAcciseDeclaration(payload: JsonObject): AcciseGenerateResponse = repo.generateAcciseDeclaration(payload).also { loadAccise(true) }
    suspend fun patchAcciseDeclaration(id: String, payload: JsonObject): AcciseDeclarationDto = repo.patchAcciseDeclaration(id, payload)
    @Throws(IOException::class)
    suspend fun downloadAcciseDeclarationPdf(id: String): ByteArray = repo.acciseDeclarationPdf(id)

    // Se la sessione è scaduta forza il logout (ritorno al Login) e rilancia l'errore.
    @Throws(ApiException.Unauthorized::class)
    private suspend fun <T> guarded(block: suspend () -> T): T {
        try {
            return block()
        } catch (e: ApiException.Unauthorized) {
            // Logout happens before rethrowing, so the caller still sees the failure; other
            // exceptions pass through untouched.
            forceLogout()
            throw e
        }
    }

    @Throws(ApiException.Unauthorized::class)
    suspend fun fetchInvoices(section: String, year: Int, page: Int, q: String, status: String): InvoicesListResponse =
        guarded { repo.invoicesList(section, year, page, q, status) }

    @Throws(ApiException.Unauthorized::class)
    suspend fun fetchReceivedInvoices(year: Int, page: Int, q: String, recStatus: String): ReceivedListResponse =
        guarded { repo.receivedInvoicesList(year, page, q, recStatus) }

}
