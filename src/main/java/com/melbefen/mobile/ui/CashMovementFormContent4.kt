package com.melbefen.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Related-entity section: client and vehicle pickers plus the vehicle expense kind. All three
 * fields are always shown.
 */
internal class CashMovementFormContent4(
    private val clientOptions: List<Pair<String, String>>,
    private val relatedClientIdState: MutableState<String>,
    private val vehicleOptions: List<Pair<String, String>>,
    private val relatedVehicleIdState: MutableState<String>,
    private val vehicleExpenseKindState: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C218@11306L30,216@11195L174,222@11493L31,220@11382L175,224@11652L27,224@11570L109:CashForm.kt#sp570n")
        // Low bits equal to 2 mean no input changed. Together with a skipping composer, the group
        // is reused unchanged.
        if ((changed and 3) == 2 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-487655495, changed, -1, "com.melbefen.mobile.ui.CashMovementForm.<anonymous>.<anonymous> (CashForm.kt:216)")
        // Blank ids display as no selection, and the picker allows clearing.
        EntityPickerField(label = "Cliente", options = clientOptions, value = relatedClientIdState.value.ifBlank { null }, onValueChange = run { val clientState = relatedClientIdState
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        val clientStateChanged = composer.changed(clientState)
        var rememberedClientSetter = composer.rememberedValue()
        if (clientStateChanged || rememberedClientSetter === Composer.Companion.Empty) {
            // A cleared picker stores "", never null, so the state stays a non-null String.
            rememberedClientSetter = { id: String? ->
                clientState.value = id.orEmpty()
                Unit
            }
            composer.updateRememberedValue(rememberedClientSetter)
        }
        val onClientChange = rememberedClientSetter as Function1<String?, Unit>
        composer.endReplaceGroup()
        onClientChange
        }, allowClear = true, composer = composer, changed = 24582, mask = 32)
        // Same rule as the client picker: blank shows as empty, and clearing writes "".
        EntityPickerField(label = "Mezzo", options = vehicleOptions, value = relatedVehicleIdState.value.ifBlank { null }, onValueChange = run { val vehicleState = relatedVehicleIdState
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        val vehicleStateChanged = composer.changed(vehicleState)
        var rememberedVehicleSetter = composer.rememberedValue()
        if (vehicleStateChanged || rememberedVehicleSetter === Composer.Companion.Empty) {
            rememberedVehicleSetter = { id: String? ->
                vehicleState.value = id.orEmpty()
                Unit
            }
            composer.updateRememberedValue(rememberedVehicleSetter)
        }
        val onVehicleChange = rememberedVehicleSetter as Function1<String?, Unit>
        composer.endReplaceGroup()
        onVehicleChange
        }, allowClear = true, composer = composer, changed = 24582, mask = 32)
        // The kind setter is rebuilt only when its state object changes, so the select field sees
        // a stable callback otherwise.
        SelectField(label = "Tipo spesa mezzo", options = VEHICLE_EXPENSE_KIND_OPTIONS, value = vehicleExpenseKindState.value, onValueChange = run { val kindState = vehicleExpenseKindState
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        val kindStateChanged = composer.changed(kindState)
        var rememberedKindSetter = composer.rememberedValue()
        if (kindStateChanged || rememberedKindSetter === Composer.Companion.Empty) {
            rememberedKindSetter = { value: String ->
                kindState.value = value
                Unit
            }
            composer.updateRememberedValue(rememberedKindSetter)
        }
        val onKindChange = rememberedKindSetter as Function1<String, Unit>
        composer.endReplaceGroup()
        onKindChange
        }, composer = composer, changed = 6)
        if (isTraceInProgress()) traceEventEnd()
    }
}
