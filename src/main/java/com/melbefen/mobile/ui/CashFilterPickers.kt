/*
 * Shows client, vehicle and driver pickers in that order, each bound to its own options list,
 * selected id and callback.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable

// Campi di selezione cliente, mezzo e autista del pannello filtri di Cash Transport.
@Composable
internal fun CashFilterPickers(
    clientOptions: List<Pair<String, String>>, clientId: String?, onClient: (String?) -> Unit,
    vehicleOptions: List<Pair<String, String>>, vehicleId: String?, onVehicle: (String?) -> Unit,
    driverOptions: List<Pair<String, String>>, driverId: String?, onDriver: (String?) -> Unit,
) {
    // All three calls pass the same trailing true argument.
    EntityPickerField("Cliente", clientOptions, clientId, onClient, true)
    EntityPickerField("Mezzo", vehicleOptions, vehicleId, onVehicle, true)
    EntityPickerField("Autista", driverOptions, driverId, onDriver, true)
}
