/*
 * Builds the trailing actions of the main top bar from the current sub-screen and the caller's
 * state holders. The caller creates one instance with its MutableState objects and calls it inside
 * a RowScope. The composable reads sub.value and vm.can permissions, and its buttons only write
 * back into those holders or call the view model. Branches are tested in order and the first match
 * wins. A detail screen whose write permission is missing therefore falls through to the generic
 * refresh button at the end.
 */
package com.melbefen.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

/**
 * Holds no state of its own: every field is a holder owned by the caller, so a write here is seen
 * by any screen that reads the same holder.
 */
internal class MainScaffoldTopBarActions(
    private val vm: AppViewModel,
    private val sub: MutableState<SubScreen?>,
    private val showAssistantSheet: MutableState<Boolean>,
    private val showNotificationsSheet: MutableState<Boolean>,
    private val notifUnread: State<Int>,
    private val clientEditing: MutableState<Boolean>,
    private val driverEditing: MutableState<Boolean>,
    private val vendorEditing: MutableState<Boolean>,
    private val employeeEditing: MutableState<Boolean>,
    private val cashEditing: MutableState<Boolean>,
    private val ddtEditing: MutableState<Boolean>,
    private val mandateEditing: MutableState<Boolean>,
    private val rentalEditing: MutableState<Boolean>,
    private val warehouseEditing: MutableState<Boolean>,
    private val warehouseAddingItem: MutableState<Boolean>,
    private val bancaliRegistering: MutableState<Boolean>,
    private val warehouseItemEditing: MutableState<Boolean>,
    private val acciseProvidersSheet: MutableState<Boolean>,
    private val postaReloadTick: MutableState<Int>,
) {
    /**
     * Declared as a RowScope extension operator, so inside a row the caller invokes the instance
     * like a function.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Azioni della barra in alto in base alla sottoschermata corrente:
        // su un dettaglio editabile compare il bottone che apre il form in modifica,
        // se l'utente ha il permesso di scrittura.
        if (sub.value == null) {
            // Root level only: with no sub-screen open, the assistant and notification buttons
            // appear. The unread count is passed as State, so the icon reads the current value
            // itself.
            IconButton(onClick = { showAssistantSheet.value = true }) { AssistantIcon() }
            IconButton(onClick = { showNotificationsSheet.value = true }) { NotificationsIcon(notifUnread) }
        } else if (sub.value is SubScreen.Trip && vm.can("trips:write")) {
            val t = (sub.value as SubScreen.Trip).trip
            // Looks up the trip by id so the form opens on current data. If the lookup returns
            // null, the copy carried by the detail screen is used instead. The Vehicle branch
            // below works the same way.
            TextButton(onClick = { sub.value = SubScreen.TripForm(vm.tripById(t.id) ?: t) }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.Vehicle && vm.can("vehicles:write")) {
            val v = (sub.value as SubScreen.Vehicle).vehicle
            TextButton(onClick = { sub.value = SubScreen.VehicleForm(vm.vehicleById(v.id) ?: v) }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.ClientDetail && vm.can("clients:write")) {
            // This and the following detail branches only set a flag to true. Nothing in this
            // class sets it back to false.
            TextButton(onClick = { clientEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.DriverDetail && vm.can("drivers:write")) {
            TextButton(onClick = { driverEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.VendorDetail && vm.can("vendors:write")) {
            TextButton(onClick = { vendorEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.EmployeeDetail && vm.can("employees:write")) {
            TextButton(onClick = { employeeEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.CashDetail && vm.can("payments:write")) {
            TextButton(onClick = { cashEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.DdtDetail &&
            (vm.can("documents:write") || vm.can("trips:write"))) {
            TextButton(onClick = { ddtEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.MandateDetail && vm.can("mandates:write")) {
            TextButton(onClick = { mandateEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.RentalDetail && vm.can("rentals:write")) {
            TextButton(onClick = { rentalEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value is SubScreen.WarehouseDetail && vm.can("warehouse:write")) {
            // Bottoni icona affiancati: modifica del magazzino e aggiunta articolo.
            IconButton(onClick = { warehouseEditing.value = true }) { WarehouseEditIcon() }
            IconButton(onClick = { warehouseAddingItem.value = true }) { WarehouseAddIcon() }
        } else if (sub.value == SubScreen.Bancali && vm.can("pallets:write")) {
            IconButton(onClick = { bancaliRegistering.value = true }) { BancaliIcon() }
        } else if (sub.value is SubScreen.WarehouseItemDetail && vm.can("warehouse:write")) {
            TextButton(onClick = { warehouseItemEditing.value = true }) { EditButtonLabel() }
        } else if (sub.value == SubScreen.Accise &&
            (vm.can("accise:write") || vm.can("trips:write"))) {
            // The menu's open state is remembered only while this branch is composed, so it starts
            // closed each time the Accise screen is shown again.
            val acciseMenu = remember { mutableStateOf(false) }
            // The Box gives the dropdown an anchor at the icon's position.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { acciseMenu.value = true }) { AcciseIcon() }
                DropdownMenu(expanded = acciseMenu.value, onDismissRequest = { acciseMenu.value = false }) {
                    AcciseProvidersMenuItem(acciseMenu, acciseProvidersSheet)
                }
            }
        } else if (sub.value == SubScreen.Posta) {
            // Bumping a counter yields a new value on every tap, for example 3 becomes 4. Posta
            // gets this button without any permission check.
            IconButton(onClick = { postaReloadTick.value = postaReloadTick.value + 1 }) {
                PostaIcon()
            }
        } else if (sub.value !is SubScreen.Chat) {
            // Reached by every other screen, including detail screens where the user lacks write
            // permission. Chat matches no branch and gets no action at all.
            IconButton(onClick = { vm.loadAll(true) }) { RefreshIcon() }
        }
    }
}
