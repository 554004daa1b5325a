package com.melbefen.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.melbefen.mobile.AppViewModel

internal class WarehouseMovementSheetFieldsLambda(
  private val vehicleOptions: List<Pair<String, String>>,
  private val vehicleIdDelegate: MutableState<String>,
  private val vm: AppViewModel,
  private val reasonDelegate: MutableState<String>,
  private val creatingVehicleDelegate: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    sourceInformation(composer,
        "C1061@50783L24,1059@50679L261,1064@50992L15,1064@50953L82:MagazzinoScreen.kt#sp570n")
    // The body runs again unless the caller reports no changed inputs (low two bits equal 2) and
    // the composer allows skipping.
    if ((changed and 3) != 2 || !composer.skipping) {
      if (isTraceInProgress()) traceEventStart(1736107039, changed, -1,
          "com.melbefen.mobile.ui.WarehouseMovementSheet.<anonymous>.<anonymous> (MagazzinoScreen.kt:1059)")
      // A blank stored id becomes null so the picker shows no selection.
      val vehicleId = vehicleIdDelegate.value.ifBlank { null }
      composer.startReplaceGroup(5004770)
      sourceInformation(composer, "CC(remember):MagazzinoScreen.kt#9igjgp")
      val vehicleIdChanged = composer.changed(vehicleIdDelegate)
      var onVehicleChange = composer.rememberedValue()
      if (vehicleIdChanged || onVehicleChange === Composer.Empty) {
        // Clearing the selection stores "" so the state stays non-null and round-trips to null
        // above.
        onVehicleChange = { value: String? ->
          vehicleIdDelegate.value = value ?: ""
        }
        composer.updateRememberedValue(onVehicleChange)
      }
      composer.endReplaceGroup()
      // Creating a new vehicle is offered only with write permission on vehicles
      var onCreateVehicle: (() -> Unit)? = null
      // Own group for the permission branch, so remembered slots after it stay aligned whether or
      // not vm.can grants access on this pass.
      composer.startReplaceGroup(1951559843)
      sourceInformation(composer, "1062@50888L26")
      if (vm.can("vehicles:write")) {
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):MagazzinoScreen.kt#9igjgp")
        var createCallback = composer.rememberedValue()
        // Built once; it only sets creatingVehicleDelegate to true, and nothing here resets it.
        if (createCallback === Composer.Empty) {
          createCallback = {
            creatingVehicleDelegate.value = true
          }
          composer.updateRememberedValue(createCallback)
        }
        onCreateVehicle = createCallback as () -> Unit
        composer.endReplaceGroup()
      }
      composer.endReplaceGroup()
      // When onCreateVehicle stays null, the picker gets no create action.
      EntityPickerField("Mezzo", vehicleOptions, vehicleId,
          onVehicleChange as (String?) -> Unit, true,
          onCreateVehicle, composer, 24582, 0)
      val reason = reasonDelegate.value
      composer.startReplaceGroup(5004770)
      sourceInformation(composer, "CC(remember):MagazzinoScreen.kt#9igjgp")
      val reasonChanged = composer.changed(reasonDelegate)
      var onReasonChange = composer.rememberedValue()
      if (reasonChanged || onReasonChange === Composer.Empty) {
        onReasonChange = { value: String ->
          reasonDelegate.value = value
        }
        composer.updateRememberedValue(onReasonChange)
      }
      composer.endReplaceGroup()
      FormTextField("Motivo / nota", reason,
          onReasonChange as (String) -> Unit, "es. sostituzione filtro", false, false, composer, 3078, 48)
      if (isTraceInProgress()) traceEventEnd()
    } else composer.skipToGroupEnd()
  }
}
