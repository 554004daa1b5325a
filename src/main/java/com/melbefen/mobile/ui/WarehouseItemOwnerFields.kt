/*
 * Renders the ownership selector of a warehouse item form. Depending on the chosen owner type, it
 * also shows a client or vendor picker that stores the selected id in its own state. Only the
 * values "client" and "vendor" show a picker. Any other owner type shows none, and switching away
 * leaves the hidden picker's id as it was. Each picker offers a create action only when the view
 * model grants the matching permission. That action just raises the creatingClient or
 * creatingVendor flag for the caller to handle.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.VendorDto

internal class WarehouseItemOwnerFields(
    private val ownerType: MutableState<String>,
    private val clients: List<ClientDto>,
    private val ownerClientId: MutableState<String>,
    private val vm: AppViewModel,
    private val vendors: List<VendorDto>,
    private val ownerVendorId: MutableState<String>,
    private val creatingClient: MutableState<Boolean>,
    private val creatingVendor: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        SelectField(
            label = "Proprietà",
            options = WAREHOUSE_OWNER_OPTIONS,
            value = ownerType.value,
            onValueChange = { ownerType.value = it },
        )
        if (ownerType.value == "client") {
            // A null pick is stored as an empty string, and a blank id is shown as no selection.
            // The vendor picker below does the same.
            EntityPickerField(
                label = "Cliente *",
                options = clients.map { c ->
                    c.id to c.name
                },
                value = ownerClientId.value.takeIf { it.isNotBlank() },
                onValueChange = { id ->
                    ownerClientId.value = id.orEmpty()
                },
                onCreate = if (vm.can("clients:write")) {
                    { creatingClient.value = true }
                } else {
                    null
                },
            )
        }
        if (ownerType.value == "vendor") {
            EntityPickerField(
                label = "Fornitore *",
                options = vendors.map { v ->
                    v.id to v.displayLabel
                },
                value = ownerVendorId.value.takeIf { it.isNotBlank() },
                onValueChange = { id ->
                    ownerVendorId.value = id.orEmpty()
                },
                onCreate = if (vm.can("workspace:settings")) {
                    { creatingVendor.value = true }
                } else {
                    null
                },
            )
        }
    }
}
