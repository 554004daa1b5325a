/*
 * Chooses the screen for a given tab and gives it callbacks that only assign values to two shared
 * MutableState holders: tabState selects the tab and subState selects a sub-screen. The view model
 * and both states belong to the caller, which passes them in once. invoke is then called with the
 * tab to show, and whatever reads those states reacts to the writes.
 */
package com.melbefen.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VehicleDto
import com.melbefen.mobile.ui.DashboardScreen
import com.melbefen.mobile.ui.ExpirationsScreen
import com.melbefen.mobile.ui.MoreScreen
import com.melbefen.mobile.ui.TripsScreen
import com.melbefen.mobile.ui.VehiclesScreen

// Stabilizza le lambda dei tab in remember(); quelle che cambiano tab dipendono da tabState.
internal class MainScaffoldTabContent(
    private val vm: AppViewModel,
    private val tabState: MutableState<Tab>,
    private val subState: MutableState<SubScreen?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, t: Tab) {
        when (t) {
            Tab.HOME -> {
                // Unkeyed remember keeps this lambda while this branch stays in the composition,
                // so DashboardScreen gets the same instance on each recomposition; it wraps the
                // tapped DTO in SubScreen.Trip.
                val onTripClick = remember { { it: TripDto -> subState.value = SubScreen.Trip(it) } }
                val onClientsClick = remember { { subState.value = SubScreen.Clients } }
                val onDriversClick = remember { { subState.value = SubScreen.Drivers } }
                // Keyed on tabState: if a different MutableState instance is passed in, a new
                // lambda is built, which never happens for the unkeyed ones.
                val onOpenTripsTab = remember(tabState) { { tabState.value = Tab.TRIPS } }
                val onOpenVehiclesTab = remember(tabState) { { tabState.value = Tab.VEHICLES } }
                DashboardScreen(vm, onTripClick, onClientsClick, onDriversClick, onOpenTripsTab, onOpenVehiclesTab)
            }
            Tab.TRIPS -> {
                val onTripClick = remember { { it: TripDto -> subState.value = SubScreen.Trip(it) } }
                // TripForm is given null rather than a TripDto; VehicleForm below follows the same
                // pattern.
                val onNewTrip = remember { { subState.value = SubScreen.TripForm(null) } }
                TripsScreen(vm, onTripClick, onNewTrip)
            }
            Tab.VEHICLES -> {
                val onVehicleClick = remember { { it: VehicleDto -> subState.value = SubScreen.Vehicle(it) } }
                val onNewVehicle = remember { { subState.value = SubScreen.VehicleForm(null) } }
                VehiclesScreen(vm, onVehicleClick, onNewVehicle)
            }
            Tab.EXPIRATIONS -> {
                // Reuses SubScreen.Vehicle, so a vehicle tapped in the expirations list sets the
                // same sub-screen value as one tapped on the vehicles tab; drivers go to
                // DriverDetail instead.
                val onVehicleClick = remember { { it: VehicleDto -> subState.value = SubScreen.Vehicle(it) } }
                val onDriverClick = remember { { it: DriverDto -> subState.value = SubScreen.DriverDetail(it) } }
                ExpirationsScreen(vm, onVehicleClick, onDriverClick)
            }
            // Arguments are positional and all 22 are no-argument lambdas with the same type, so
            // swapping two lines still compiles but sends those MoreScreen entries to each other's
            // targets. The order must follow MoreScreen's parameter list: three tab switches
            // first, then nineteen sub-screens.
            Tab.MORE -> MoreScreen(
                vm,
                remember(tabState) { { tabState.value = Tab.TRIPS } },
                remember(tabState) { { tabState.value = Tab.VEHICLES } },
                remember(tabState) { { tabState.value = Tab.EXPIRATIONS } },
                remember { { subState.value = SubScreen.Clients } },
                remember { { subState.value = SubScreen.Drivers } },
                remember { { subState.value = SubScreen.Vendors } },
                remember { { subState.value = SubScreen.Employees } },
                remember { { subState.value = SubScreen.Ddt } },
                remember { { subState.value = SubScreen.Mandati } },
                remember { { subState.value = SubScreen.Cash } },
                remember { { subState.value = SubScreen.Bancali } },
                remember { { subState.value = SubScreen.Carburante } },
                remember { { subState.value = SubScreen.Magazzino } },
                remember { { subState.value = SubScreen.Accise } },
                remember { { subState.value = SubScreen.Fatture } },
                remember { { subState.value = SubScreen.Noleggi } },
                remember { { subState.value = SubScreen.Geo } },
                remember { { subState.value = SubScreen.Tachigrafo } },
                remember { { subState.value = SubScreen.Posta } },
                remember { { subState.value = SubScreen.ImportExport } },
                remember { { subState.value = SubScreen.Settings } },
                remember { { subState.value = SubScreen.SwitchWorkspace } },
            )
        }
    }
}
