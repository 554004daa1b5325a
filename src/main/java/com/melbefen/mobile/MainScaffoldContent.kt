/*
 * Draws the main page's animated content: given the current SubScreen it shows the matching
 * screen, and when there is none it shows the active tab's content inside a pull-to-refresh box.
 * Navigation is driven by state. The callbacks move between screens only by assigning the shared
 * subState, plus tabState in two save fallbacks. The screen drawn always comes from the current
 * argument. The editing, registering and sheet flags are MutableStates held by the caller: screens
 * read their values here and mostly only clear them, and the view model is handed unchanged to
 * every screen.
 */
package com.melbefen.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.melbefen.mobile.data.NotificationDto
import com.melbefen.mobile.ui.AcciseDeclarationScreen
import com.melbefen.mobile.ui.AccisePeriodScreen
import com.melbefen.mobile.ui.AcciseScreen
import com.melbefen.mobile.ui.BancaliScreen
import com.melbefen.mobile.ui.CarburanteScreen
import com.melbefen.mobile.ui.CashDetailScreen
import com.melbefen.mobile.ui.CashScreen
import com.melbefen.mobile.ui.ChatScreen
import com.melbefen.mobile.ui.ClientDetailScreen
import com.melbefen.mobile.ui.ClientsScreen
import com.melbefen.mobile.ui.DdtDetailScreen
import com.melbefen.mobile.ui.DdtScreen
import com.melbefen.mobile.ui.DriverDetailScreen
import com.melbefen.mobile.ui.DriversScreen
import com.melbefen.mobile.ui.EmployeeDetailScreen
import com.melbefen.mobile.ui.EmployeesScreen
import com.melbefen.mobile.ui.FatturaDettaglioScreen
import com.melbefen.mobile.ui.FatturaRicevutaDettaglioScreen
import com.melbefen.mobile.ui.FattureHubScreen
import com.melbefen.mobile.ui.FattureRicevuteScreen
import com.melbefen.mobile.ui.FattureScadenzarioScreen
import com.melbefen.mobile.ui.FattureSezioneScreen
import com.melbefen.mobile.ui.FatturePanoramicaScreen
import com.melbefen.mobile.ui.FuelTankStoricoScreen
import com.melbefen.mobile.ui.GeoScreen
import com.melbefen.mobile.ui.ImportExportScreen
import com.melbefen.mobile.ui.MagazzinoScreen
import com.melbefen.mobile.ui.MandateDetailScreen
import com.melbefen.mobile.ui.MandatiScreen
import com.melbefen.mobile.ui.NoleggiScreen
import com.melbefen.mobile.ui.NotificationsScreen
import com.melbefen.mobile.ui.PostaScreen
import com.melbefen.mobile.ui.RentalDetailScreen
import com.melbefen.mobile.ui.SettingsAssistantScreen
import com.melbefen.mobile.ui.SettingsCompanyScreen
import com.melbefen.mobile.ui.SettingsProfileScreen
import com.melbefen.mobile.ui.SettingsScreen
import com.melbefen.mobile.ui.TachigrafoScreen
import com.melbefen.mobile.ui.TripDetailScreen
import com.melbefen.mobile.ui.TripFormScreen
import com.melbefen.mobile.ui.VehicleDetailScreen
import com.melbefen.mobile.ui.VehicleFormScreen
import com.melbefen.mobile.ui.VendorDetailScreen
import com.melbefen.mobile.ui.VendorsScreen
import com.melbefen.mobile.ui.WarehouseCategoriesScreen
import com.melbefen.mobile.ui.WarehouseDetailScreen
import com.melbefen.mobile.ui.WarehouseItemDetailScreen
import com.melbefen.mobile.ui.WorkspaceSwitcherScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenuto animato della pagina principale: mostra la sotto-schermata corrente
 * oppure, se non ce n'e' una, il contenuto della tab con pull-to-refresh.
 */
internal class MainScaffoldContent(
    private val vm: AppViewModel,
    private val tabState: MutableState<Tab>,
    private val openFromNotification: (NotificationDto) -> Unit,
    private val scope: CoroutineScope,
    private val subState: MutableState<SubScreen?>,
    private val clientEditingState: MutableState<Boolean>,
    private val driverEditingState: MutableState<Boolean>,
    private val vendorEditingState: MutableState<Boolean>,
    private val employeeEditingState: MutableState<Boolean>,
    private val ddtEditingState: MutableState<Boolean>,
    private val mandateEditingState: MutableState<Boolean>,
    private val cashEditingState: MutableState<Boolean>,
    private val bancaliRegisteringState: MutableState<Boolean>,
    private val warehouseEditingState: MutableState<Boolean>,
    private val warehouseAddingItemState: MutableState<Boolean>,
    private val warehouseItemEditingState: MutableState<Boolean>,
    private val acciseProvidersSheetState: MutableState<Boolean>,
    private val rentalEditingState: MutableState<Boolean>,
    private val postaReloadTickState: MutableState<Int>,
    private val refreshingState: MutableState<Boolean>,
) {
    /**
     * Being an operator, an instance is called like a function with the AnimatedContent scope and
     * the sub-screen to draw. Only current chooses the branch, and each SubScreen value handled
     * here maps to exactly one screen.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, current: SubScreen?) {
            // Branches without is match single SubScreen values by equality. The is branches carry
            // data, such as a trip, vehicle or warehouse, that the screen starts from or that the
            // next navigation step reuses.
            when (current) {
                is SubScreen.Trip -> TripDetailScreen(
                    tripId = current.trip.id,
                    initial = current.trip,
                    vm = vm,
                    onEdit = { fresh -> subState.value = SubScreen.TripForm(fresh) },
                    onBack = { subState.value = null },
                )

                is SubScreen.TripForm -> TripFormScreen(
                    initial = current.trip?.let { vm.tripById(it.id) ?: it },
                    vm = vm,
                    onSaved = { savedId, savedTrip ->
                        val fresh = vm.tripById(savedId)
                            ?: if (savedTrip != null) savedTrip
                            else current.trip?.takeIf { it.id == savedId }
                        if (fresh != null) subState.value = SubScreen.Trip(fresh)
                        else {
                            // Reached only when no trip can be found: vm.tripById(savedId) is
                            // null, savedTrip is null, and the original trip is null or has
                            // another id. For example, a new trip saved as id 42 that the view
                            // model does not return, with no savedTrip, lands on the Trips tab
                            // instead of a detail.
                            tabState.value = Tab.TRIPS
                            // Setting subState to null makes the tab content show. Back from the
                            // form does the same for a new trip, since current.trip is null; for
                            // an edited trip it returns to Trip(current.trip), the object the form
                            // was opened with, not a refreshed one.
                            subState.value = null
                        }
                    },
                    onBack = { subState.value = current.trip?.let { SubScreen.Trip(it) } },
                )

                is SubScreen.Vehicle -> VehicleDetailScreen(
                    vehicleId = current.vehicle.id,
                    initial = current.vehicle,
                    vm = vm,
                    onEdit = { fresh -> subState.value = SubScreen.VehicleForm(fresh) },
                    onBack = { subState.value = null },
                )

                is SubScreen.VehicleForm -> VehicleFormScreen(
                    existing = current.vehicle?.let { vm.vehicleById(it.id) ?: it },
                    vm = vm,
                    onSaved = { savedId ->
                        val fresh = vm.vehicleById(savedId)
                            ?: current.vehicle?.takeIf { it.id == savedId }
                        if (fresh != null) subState.value = SubScreen.Vehicle(fresh)
                        else {
                            // onSaved gives only an id here, so the fallback chain is shorter than
                            // for trips: view model first, then the original vehicle if its id
                            // matches. A new vehicle the view model cannot find yet sends the user
                            // to the Vehicles tab.
                            tabState.value = Tab.VEHICLES
                            // Cancel from the form follows the same rule as trips: with no
                            // original vehicle it returns to the tab, otherwise to that vehicle's
                            // detail.
                            subState.value = null
                        }
                    },
                    onCancel = { subState.value = current.vehicle?.let { SubScreen.Vehicle(it) } },
                )

                // A list and its detail: the list's onOpen wraps the chosen row in a detail
                // SubScreen, and the detail's onBack returns to this list rather than to null.
                // clientEditingState is read on each composition and only cleared here, so its
                // value is shared by every client detail.
                SubScreen.Clients -> ClientsScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.ClientDetail(it) },
                )

                is SubScreen.ClientDetail -> ClientDetailScreen(
                    client = current.client,
                    vm = vm,
                    onBack = { subState.value = SubScreen.Clients },
                    editing = clientEditingState.value,
                    onCancelEditing = { clientEditingState.value = false },
                )

                // Same list and detail pattern as clients. The single driverEditingState serves
                // whichever driver is open, and this file only ever sets it to false.
                SubScreen.Drivers -> DriversScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.DriverDetail(it) },
                )

                is SubScreen.DriverDetail -> DriverDetailScreen(
                    driver = current.driver,
                    vm = vm,
                    onBack = { subState.value = SubScreen.Drivers },
                    editing = driverEditingState.value,
                    onCancelEditing = { driverEditingState.value = false },
                )

                // Same pattern for vendors: back from VendorDetail always rebuilds the Vendors
                // list, whatever screen was shown before it.
                SubScreen.Vendors -> VendorsScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.VendorDetail(it) },
                )

                is SubScreen.VendorDetail -> VendorDetailScreen(
                    vendor = current.vendor,
                    vm = vm,
                    onBack = { subState.value = SubScreen.Vendors },
                    editing = vendorEditingState.value,
                    onCancelEditing = { vendorEditingState.value = false },
                )

                // Same pattern for employees. employeeEditingState is cleared only through
                // onCancelEditing.
                SubScreen.Employees -> EmployeesScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.EmployeeDetail(it) },
                )

                is SubScreen.EmployeeDetail -> EmployeeDetailScreen(
                    employee = current.employee,
                    vm = vm,
                    onBack = { subState.value = SubScreen.Employees },
                    editing = employeeEditingState.value,
                    onCancelEditing = { employeeEditingState.value = false },
                )

                // DDT detail is the one detail here given onStartEditing, so it can switch
                // ddtEditingState to true itself. The other details only receive a way to clear
                // their flag.
                SubScreen.Ddt -> DdtScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.DdtDetail(it) },
                )

                is SubScreen.DdtDetail -> DdtDetailScreen(
                    item = current.item,
                    vm = vm,
                    onBack = { subState.value = SubScreen.Ddt },
                    editing = ddtEditingState.value,
                    onStartEditing = { ddtEditingState.value = true },
                    onCancelEditing = { ddtEditingState.value = false },
                )

                // Same list and detail pattern for mandates. Back from MandateDetail goes to
                // Mandati.
                SubScreen.Mandati -> MandatiScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.MandateDetail(it) },
                )

                is SubScreen.MandateDetail -> MandateDetailScreen(
                    mandate = current.mandate,
                    vm = vm,
                    onBack = { subState.value = SubScreen.Mandati },
                    editing = mandateEditingState.value,
                    onCancelEditing = { mandateEditingState.value = false },
                )

                // Cash movements follow the same pattern. The detail gets the movement object
                // taken from the list, not an id to look up.
                SubScreen.Cash -> CashScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.CashDetail(it) },
                )

                is SubScreen.CashDetail -> CashDetailScreen(
                    movement = current.movement,
                    vm = vm,
                    onBack = { subState.value = SubScreen.Cash },
                    editing = cashEditingState.value,
                    onCancelEditing = { cashEditingState.value = false },
                )

                // No detail screen here. Registration mode is a caller-owned flag that this branch
                // passes in and can only reset to false.
                SubScreen.Bancali -> BancaliScreen(
                    vm = vm,
                    registering = bancaliRegisteringState.value,
                    onCancelRegistering = { bancaliRegisteringState.value = false },
                )

                // Opening a tank moves to its history screen. FuelTankStorico is given only the
                // view model and the tank, with no back callback from this class.
                SubScreen.Carburante -> CarburanteScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.FuelTankStorico(it) },
                )

                is SubScreen.FuelTankStorico -> FuelTankStoricoScreen(vm, current.tank)

                // The warehouse list has two exits: a warehouse detail and the categories screen.
                // The detail holds two separate flags, editing and addingItem, each cleared by its
                // own callback. The item detail keeps the parent warehouse so that onBack can
                // rebuild WarehouseDetail for it.
                SubScreen.Magazzino -> MagazzinoScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.WarehouseDetail(it) },
                    onCategories = { subState.value = SubScreen.WarehouseCategories },
                )

                is SubScreen.WarehouseDetail -> WarehouseDetailScreen(
                    warehouse = current.warehouse,
                    vm = vm,
                    onOpenItem = {
                        subState.value = SubScreen.WarehouseItemDetail(current.warehouse, it)
                    },
                    editing = warehouseEditingState.value,
                    onCancelEditing = { warehouseEditingState.value = false },
                    addingItem = warehouseAddingItemState.value,
                    onCancelAddingItem = {
                        warehouseAddingItemState.value = false
                    },
                    onBack = { subState.value = SubScreen.Magazzino },
                )

                is SubScreen.WarehouseItemDetail -> WarehouseItemDetailScreen(
                    warehouseId = current.warehouse.id,
                    item = current.item,
                    vm = vm,
                    editing = warehouseItemEditingState.value,
                    onCancelEditing = {
                        warehouseItemEditingState.value = false
                    },
                    onBack = {
                        subState.value = SubScreen.WarehouseDetail(current.warehouse)
                    },
                )

                // Categories receives only the view model, so nothing in this branch navigates
                // away.
                SubScreen.WarehouseCategories -> WarehouseCategoriesScreen(vm)

                // The providers sheet's visibility is hoisted: both showing and hiding go through
                // onShowProvidersSheetChange into the caller's state. The period screen passes the
                // declaration's id and number on, and the trimester is copied from the current
                // state into AcciseDeclaration.
                SubScreen.Accise -> AcciseScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.AccisePeriod(it) },
                    showProvidersSheet = acciseProvidersSheetState.value,
                    onShowProvidersSheetChange = {
                        acciseProvidersSheetState.value = it
                    },
                )

                is SubScreen.AccisePeriod -> AccisePeriodScreen(
                    vm = vm,
                    trimester = current.trimester,
                    onOpenDeclaration = { id, number ->
                        subState.value = SubScreen.AcciseDeclaration(id, number, current.trimester)
                    },
                )

                is SubScreen.AcciseDeclaration -> AcciseDeclarationScreen(
                    vm = vm,
                    dichiId = current.id,
                )

                // The invoices hub opens four targets. For a section, the two callback values go
                // straight into FattureSezione without being looked at here.
                SubScreen.Fatture -> FattureHubScreen(
                    vm = vm,
                    onOpenPanoramica = { subState.value = SubScreen.FatturePanoramica },
                    onOpenSezione = { s, t -> subState.value = SubScreen.FattureSezione(s, t) },
                    onOpenRicevute = { subState.value = SubScreen.FattureRicevute },
                    onOpenScadenzario = { subState.value = SubScreen.FattureScadenzario },
                )

                // FatturaDettaglio stores its own back target. From the overview it is
                // FatturePanoramica. From a section it is current itself, so back restores that
                // exact FattureSezione with its section and second value, and onBack simply
                // assigns it.
                SubScreen.FatturePanoramica -> FatturePanoramicaScreen(
                    vm = vm,
                    onOpenFattura = { id, title ->
                        subState.value = SubScreen.FatturaDettaglio(id, title, SubScreen.FatturePanoramica)
                    },
                    onOpenSezione = { s, t -> subState.value = SubScreen.FattureSezione(s, t) },
                    onOpenScadenzario = { subState.value = SubScreen.FattureScadenzario },
                )

                is SubScreen.FattureSezione -> FattureSezioneScreen(
                    vm = vm,
                    section = current.section,
                    onOpenFattura = { id, title ->
                        subState.value = SubScreen.FatturaDettaglio(id, title, current)
                    },
                )

                // Received invoices record FattureRicevute as the origin in the detail state. The
                // received-invoice detail screen is called with only the view model and the id.
                SubScreen.FattureRicevute -> FattureRicevuteScreen(
                    vm = vm,
                    onOpenRicevuta = { id, title ->
                        subState.value = SubScreen.FatturaRicevutaDettaglio(id, title, SubScreen.FattureRicevute)
                    },
                )

                // The payment-schedule screen gets only the view model and has no navigation
                // callbacks here.
                SubScreen.FattureScadenzario -> FattureScadenzarioScreen(vm)

                is SubScreen.FatturaDettaglio -> FatturaDettaglioScreen(
                    vm = vm,
                    id = current.id,
                    onBack = { subState.value = current.back },
                )

                is SubScreen.FatturaRicevutaDettaglio -> FatturaRicevutaDettaglioScreen(vm, current.id)

                // Rentals follow the list and detail pattern. The detail gets the selected row and
                // the caller's rentalEditingState.
                SubScreen.Noleggi -> NoleggiScreen(
                    vm = vm,
                    onOpen = { subState.value = SubScreen.RentalDetail(it) },
                )

                is SubScreen.RentalDetail -> RentalDetailScreen(
                    row = current.row,
                    vm = vm,
                    onBack = { subState.value = SubScreen.Noleggi },
                    editing = rentalEditingState.value,
                    onCancelEditing = { rentalEditingState.value = false },
                )

                // Geo gets only the view model, so it cannot change subState or tabState from this
                // class.
                SubScreen.Geo -> GeoScreen(vm)

                // Tachigrafo, like Geo, is a leaf screen here with only the view model.
                SubScreen.Tachigrafo -> TachigrafoScreen(vm)

                // Only the current Int from postaReloadTickState is passed in. This class reads it
                // but never changes it.
                SubScreen.Posta -> PostaScreen(
                    vm = vm,
                    reloadTick = postaReloadTickState.value,
                )

                // Import and export is a leaf screen that receives just the view model.
                SubScreen.ImportExport -> ImportExportScreen(vm)

                // The settings hub has three exits, each a single SubScreen value. None of the
                // three screens they lead to is given a back callback here.
                SubScreen.Settings -> SettingsScreen(
                    vm = vm,
                    onOpenProfile = { subState.value = SubScreen.SettingsProfile },
                    onOpenCompany = { subState.value = SubScreen.SettingsCompany },
                    onOpenAssistant = { subState.value = SubScreen.SettingsAssistant },
                )

                // Profile settings receive only the view model.
                SubScreen.SettingsProfile -> SettingsProfileScreen(vm)

                // Company settings receive only the view model.
                SubScreen.SettingsCompany -> SettingsCompanyScreen(vm)

                // Assistant settings receive only the view model.
                SubScreen.SettingsAssistant -> SettingsAssistantScreen(vm)

                // Opening a resource from a notification calls the caller's openFromNotification
                // directly, so where that leads is decided outside this class.
                SubScreen.Notifications -> NotificationsScreen(vm, onOpenResource = openFromNotification)

                // Closing the workspace switcher sets subState to null, which brings back the tab
                // content with pull-to-refresh.
                SubScreen.SwitchWorkspace -> WorkspaceSwitcherScreen(
                    vm = vm,
                    onClose = { subState.value = null },
                )

                // Chat is a leaf screen given only the view model.
                SubScreen.Chat -> ChatScreen(vm)

                // Pull-to-refresh wraps only the tab content, never a sub-screen. onRefresh is not
                // a suspending context, so refreshAllData is launched in the scope passed in. The
                // indicator reads the same refreshingState that refreshAllData receives.
                null -> PullToRefreshBox(
                    isRefreshing = refreshingState.value,
                    onRefresh = {
                        scope.launch { refreshAllData(vm, refreshingState) }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // PullToRefreshContent gets subState so the tab content can open sub-screens itself.
                    PullToRefreshContent(tabState, vm, subState)(this)
                }
            }
    }
}
