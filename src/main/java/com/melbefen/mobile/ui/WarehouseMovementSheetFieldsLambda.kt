package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel

@Composable
internal fun WarehouseMovementSheetFieldsLambda(
  vehicleOptions: List<Pair<String, String>>,
  vehicleIdDelegate: MutableState<String>,
  vm: AppViewModel,
  reasonDelegate: MutableState<String>,
  creatingVehicleDelegate: MutableState<Boolean>
) {
      // A blank stored id becomes null so the picker shows no selection.
      val vehicleId = vehicleIdDelegate.value.ifBlank { null }
      // Creating a new vehicle is offered only with write permission on vehicles
      var onCreateVehicle: (() -> Unit)? = null
      if (vm.can("vehicles:write")) {
        // It only sets creatingVehicleDelegate to true, and nothing here resets it.
        onCreateVehicle = {
            creatingVehicleDelegate.value = true
        }
      }
      // When onCreateVehicle stays null, the picker gets no create action. Clearing the selection
      // stores "" so the state stays non-null and round-trips to null above.
      EntityPickerField("Mezzo", vehicleOptions, vehicleId, { value: String? ->
          vehicleIdDelegate.value = value ?: ""
      }, true, onCreateVehicle)
      val reason = reasonDelegate.value
      FormTextField("Motivo / nota", reason, { value: String ->
          reasonDelegate.value = value
      }, "es. sostituzione filtro")
}
