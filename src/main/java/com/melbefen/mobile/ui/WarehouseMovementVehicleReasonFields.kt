package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel

@Composable
internal fun WarehouseMovementVehicleReasonFields(
  vehicleOptions: List<Pair<String, String>>,
  vehicleIdState: MutableState<String>,
  vm: AppViewModel,
  reasonState: MutableState<String>,
  creatingVehicleState: MutableState<Boolean>
) {
      // A blank stored id becomes null so the picker shows no selection.
      val vehicleId = vehicleIdState.value.ifBlank { null }
      // Creating a new vehicle is offered only with write permission on vehicles
      var onCreateVehicle: (() -> Unit)? = null
      if (vm.can("vehicles:write")) {
        // It only sets creatingVehicleState to true, and nothing here resets it.
        onCreateVehicle = {
            creatingVehicleState.value = true
        }
      }
      // When onCreateVehicle stays null, the picker gets no create action. Clearing the selection
      // stores "" so the state stays non-null and round-trips to null above.
      EntityPickerField("Mezzo", vehicleOptions, vehicleId, { value: String? ->
          vehicleIdState.value = value ?: ""
      }, true, onCreateVehicle)
      FormTextField("Motivo / nota", reasonState.value, { value: String ->
          reasonState.value = value
      }, "es. sostituzione filtro")
}
