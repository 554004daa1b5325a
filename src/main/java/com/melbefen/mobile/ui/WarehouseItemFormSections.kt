/*
 * Lays out the warehouse item form as four titled sections, each passing a subset of hoisted
 * Compose states to a field group. The states are owned by the caller, and this class only wires
 * them together. The same quantity and unit state objects go to both the identity and the stock
 * groups. The notes section is handled inline and shows a hint only while no existing item is
 * being edited.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.data.WarehouseCategoryDto
import com.melbefen.mobile.data.WarehouseItemDto
import com.melbefen.mobile.ui.theme.Brand

/**
 * The constructor only stores the passed states, and all input lives in them, so recreating this
 * object does not reset the form.
 */
internal class WarehouseItemFormSections(
    private val categoryId: MutableState<String>,
    private val categories: State<List<WarehouseCategoryDto>>,
    private val name: MutableState<String>,
    private val unit: MutableState<String>,
    private val kind: MutableState<String>,
    private val quantity: MutableState<String>,
    private val sku: MutableState<String>,
    private val description: MutableState<String>,
    private val ownerType: MutableState<String>,
    private val clients: List<ClientDto>,
    private val ownerClientId: MutableState<String>,
    private val vm: AppViewModel,
    private val vendors: List<VendorDto>,
    private val ownerVendorId: MutableState<String>,
    private val creatingClient: MutableState<Boolean>,
    private val creatingVendor: MutableState<Boolean>,
    private val minQuantity: MutableState<String>,
    private val notes: MutableState<String>,
    private val existing: WarehouseItemDto?,
) {
    @Composable
    operator fun invoke() {
        FormSection("Anagrafica") {
            WarehouseItemIdentityFields(
                categoryId = categoryId,
                categories = categories,
                name = name,
                unit = unit,
                kind = kind,
                quantity = quantity,
                sku = sku,
                description = description,
            ).Content()
        }

        FormSection("Proprietà") {
            // Only this group receives the view model and the two creating flags.
            WarehouseItemOwnerFields(
                ownerType = ownerType,
                clients = clients,
                ownerClientId = ownerClientId,
                vm = vm,
                vendors = vendors,
                ownerVendorId = ownerVendorId,
                creatingClient = creatingClient,
                creatingVendor = creatingVendor,
            ).Content()
        }

        FormSection("Giacenza") {
            WarehouseItemStockFields(
                quantity = quantity,
                unit = unit,
                minQuantity = minQuantity,
            ).Content()
        }

        FormSection("Note") {
            // Each change from the field writes straight into the shared notes state.
            FormTextField("Note", notes.value, { notes.value = it })
            // A null existing means a new item. Movements are posted against an item id, so the
            // hint asks the user to save the item before recording loads or unloads.
            if (existing == null) {
                Text(
                    "Registra carichi e scarichi dopo aver salvato l'articolo.",
                    color = Brand.subtle,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
