package com.melbefen.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.CrmRepository
import com.melbefen.mobile.data.WarehouseCategoryDto
import com.melbefen.mobile.data.WarehouseDto
import com.melbefen.mobile.data.WarehouseItemDto
import com.melbefen.mobile.data.WarehouseMovementsResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = CrmRepository(app)

    private val warehouses = MutableStateFlow<UiState<List<WarehouseDto>>>(UiState.Loading)
    private val warehouseItems = MutableStateFlow<List<WarehouseItemDto>>(emptyList())
    private val warehouseCategories = MutableStateFlow<List<WarehouseCategoryDto>>(emptyList())

    fun loadWarehouses(force: Boolean = false) {
        // Without force, an already loaded list is not fetched again.
        if (!force && warehouses.value is UiState.Ready) return
        // A forced reload keeps the current list on screen instead of flashing back to Loading.
        if (warehouses.value !is UiState.Ready) warehouses.value = UiState.Loading
        viewModelScope.launch {
            try {
                val page = repo.warehouses()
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
                // Rethrown so that coroutine cancellation ends the job instead of being caught by
                // the generic handler below and shown as a data error.
                throw e
            } catch (e: Exception) {
                if (warehouses.value !is UiState.Ready) {
                    // The error text is cut to 160 characters, falling back to the exception class
                    // name when there is no message.
                    warehouses.value = UiState.Failed("Errore dati: " + (e.message ?: e.javaClass.simpleName).take(160))
                }
            }
        }
    }

    /**
     * The reload is launched, not awaited, so the caller gets the repository result before the
     * list refreshes.
     */
    suspend fun saveWarehouse(id: String?, payload: JsonObject): String =
        (if (id == null) repo.createWarehouse(payload) else repo.patchWarehouse(id, payload)).also { loadWarehouses(true) }

    suspend fun deleteWarehouse(id: String) {
        repo.deleteWarehouse(id); loadWarehouses(true)
    }

    suspend fun saveWarehouseItem(id: String?, payload: JsonObject): String =
        (if (id == null) repo.createWarehouseItem(payload) else repo.patchWarehouseItem(id, payload)).also { loadWarehouses(true) }

    suspend fun deleteWarehouseItem(id: String) {
        repo.deleteWarehouseItem(id); loadWarehouses(true)
    }

    suspend fun warehouseItemMovements(itemId: String): WarehouseMovementsResponse = repo.warehouseItemMovements(itemId)

    suspend fun addWarehouseMovement(itemId: String, payload: JsonObject) {
        repo.createWarehouseMovement(itemId, payload); loadWarehouses(true)
    }

    suspend fun deleteWarehouseMovement(itemId: String, movId: String) {
        repo.deleteWarehouseMovement(itemId, movId); loadWarehouses(true)
    }

}
