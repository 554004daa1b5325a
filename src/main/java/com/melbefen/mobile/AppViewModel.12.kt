package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.InvoiceDetailDto
import com.melbefen.mobile.data.InvoiceSyncResponse
import com.melbefen.mobile.data.MarkPaidResponse
import com.melbefen.mobile.data.ReceivedDetailDto
import com.melbefen.mobile.data.WarehouseItemDto
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = CrmRepository.get(application)
    /**
     * Starts empty, so until it is filled every warehouse lookup returns an empty list and a count
     * of zero.
     */
    private val warehouseItems = MutableStateFlow<List<WarehouseItemDto>>(emptyList())

    /** Carica il dettaglio di una fattura emessa. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun invoiceDetail(id: String): InvoiceDetailDto = guarded { repo.invoiceDetail(id) }

    /** Carica il dettaglio di una fattura fornitore ricevuta. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun receivedInvoiceDetail(id: String): ReceivedDetailDto =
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
        // The result of guarded is discarded, so this function returns Unit whatever the
        // repository call yields.
        guarded { repo.deleteInvoice(id) }
    }

    /** Imposta lo stato di gestione di una fattura ricevuta. */
    @Throws(ApiException.Unauthorized::class)
    suspend fun setReceivedInvoiceStatus(id: String, managementStatus: String) {
        // As with deletion, only completion or an exception reaches the caller.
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
}
