/*
 * Builds a JSON request body from the form's text fields and sends it through the view model to
 * create or update a warehouse item. On success it closes the screen; on failure it stores a
 * message in error. In every outcome saving is reset to false, so the caller is expected to set it
 * to true before calling.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ApiException
import com.melbefen.mobile.data.WarehouseItemDto
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Crea o aggiorna l'articolo, chiude la schermata a salvataggio riuscito. */
internal suspend fun runWarehouseItemSave(
    vm: AppViewModel,
    existing: WarehouseItemDto?,
    warehouseId: String?,
    onDismiss: () -> Unit,
    categoryId: String,
    name: String,
    description: String,
    kind: String,
    quantity: String,
    unit: String,
    minQuantity: String,
    sku: String,
    ownerType: String,
    ownerClientId: String,
    ownerVendorId: String,
    notes: String,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val body = buildJsonObject {
            // warehouseId is sent only when creating (existing is null); an update identifies the
            // item by the id passed at the save call instead.
            if (existing == null) put("warehouseId", JsonPrimitive(warehouseId))
            // Blank optional fields are written as explicit JSON null rather than left out, so
            // every key except warehouseId is always present.
            put("categoryId", categoryId.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("name", JsonPrimitive(name.trim()))
            put("description", description.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("kind", JsonPrimitive(kind))
            // When whDouble returns null, quantity falls back to 0.0, while minQuantity below
            // becomes null instead.
            put("quantity", JsonPrimitive(quantity.whDouble() ?: 0.0))
            put("unit", unit.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("minQuantity", minQuantity.whDouble()?.let { JsonPrimitive(it) } ?: JsonNull)
            put("sku", sku.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
            put("ownerType", JsonPrimitive(ownerType))
            // An owner id is kept only when ownerType matches, so with ownerType "vendor"
            // ownerClientId is sent as null even if its field holds text.
            put(
                "ownerClientId",
                if (ownerType == "client") ownerClientId.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) }
                    ?: JsonNull else JsonNull,
            )
            put(
                "ownerVendorId",
                if (ownerType == "vendor") ownerVendorId.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) }
                    ?: JsonNull else JsonNull,
            )
            put("notes", notes.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        // A null existing gives a null id, which selects creation.
        vm.saveWarehouseItem(existing?.id, body)
        // Reached only if the save returned without throwing.
        onDismiss()
    } catch (e: ApiException) {
        error.value = e.message
    } catch (e: Exception) {
        // Any non-API failure gets a fixed message.
        error.value = "Errore inatteso."
    } finally {
        saving.value = false
    }
}
