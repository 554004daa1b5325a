package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.AssistantMessage
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.DataImportApplyResponse
import com.melbefen.mobile.data.DataImportExtractResponse
import com.melbefen.mobile.data.PalletBalanceResponse
import com.melbefen.mobile.data.PendingAction
import com.melbefen.mobile.data.WarehouseCategoryDto
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = CrmRepository(application)
    
    private val warehouseCategories = MutableStateFlow<List<WarehouseCategoryDto>>(emptyList())

    // Failures are ignored; the list keeps its last value.
    private suspend fun reloadWarehouseCategories() {
        runCatching {
            warehouseCategories.value = repo.warehouseCategories(null)
        }
    }

    suspend fun saveWarehouseCategory(id: String?, payload: JsonObject): String {
        // A null id means create, which returns the id the repository assigns; a patch keeps the
        // given id.
        val newId = if (id == null) {
            repo.createWarehouseCategory(payload)
        } else {
            repo.patchWarehouseCategory(id, payload)
            id
        }
        // The reload runs only after the write succeeds, so a thrown write skips it, while a
        // failed reload never fails the save.
        reloadWarehouseCategories()
        return newId
    }

    suspend fun deleteWarehouseCategory(id: String) {
        repo.deleteWarehouseCategory(id)
        reloadWarehouseCategories()
    }

    /**
     * The count comes from the repository and is returned after the category list has been
     * refreshed.
     */
    suspend fun seedWarehouseCategories(): Int {
        val count = repo.seedWarehouseCategories()
        reloadWarehouseCategories()
        return count
    }

    suspend fun palletBalance(counterpartyId: String): PalletBalanceResponse =
        repo.palletBalance(counterpartyId)

    /**
     * Pallet writes trigger no reload here, so callers refetch the balance themselves.
     */
    suspend fun createPalletMovement(payload: JsonObject) {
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
        val body = buildJsonObject {
            put("entity", entity)
            put("mode", mode)
            putJsonArray("records") {
                for (rec in records) {
                    add(buildJsonObject {
                        // Each record becomes a flat JSON object of string values, and an empty
                        // map still yields an empty object.
                        for ((k, v) in rec) put(k, v)
                    })
                }
            }
        }
        // A failed apply leaves the cached lists untouched; reloads run only when the server
        // reports success.
        val result = guarded { repo.applyImport(body) }
        if (result.success) {
            loadAll(true)
            if (entity == "employees") loadEmployees(true)
        }
        return result
    }

    @Throws(ApiException.Unauthorized::class)
    suspend fun exportCsv(entityKey: String): ByteArray =
        guarded { repo.exportCsv(entityKey) }

    val chatMessages = MutableStateFlow<List<AssistantMessage>>(emptyList())
    val chatBusy = MutableStateFlow(false)
    val chatError = MutableStateFlow("")
    val pendingAction = MutableStateFlow<PendingAction?>(null)
    val chatBalance = MutableStateFlow<Int?>(null)

}
