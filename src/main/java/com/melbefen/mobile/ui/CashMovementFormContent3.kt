package com.melbefen.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Counterparty section: a type selector, then either a client picker or a free-text name,
 * depending on the selected type.
 */
internal class CashMovementFormContent3(
    private val counterpartyTypeState: MutableState<String>,
    private val clientOptions: List<Pair<String, String>>,
    private val counterpartyIdState: MutableState<String>,
    private val counterpartyNameState: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C201@10616L25,201@10539L102:CashForm.kt#sp570n")
        // Low bits equal to 2 mean nothing passed in has changed. If the composer is also
        // skipping, the whole group is reused as it is.
        if ((changed and 3) == 2 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-751352520, changed, -1, "com.melbefen.mobile.ui.CashMovementForm.<anonymous>.<anonymous> (CashForm.kt:201)")
        SelectField(label = "Tipo controparte", options = COUNTERPARTY_TYPE_OPTIONS, value = counterpartyTypeState.value, onValueChange = run { val typeState = counterpartyTypeState
        // The setter is rebuilt only when the state object changes or nothing is stored yet, so
        // the field keeps the same lambda across recompositions.
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        val typeStateChanged = composer.changed(typeState)
        var rememberedTypeSetter = composer.rememberedValue()
        if (typeStateChanged || rememberedTypeSetter === Composer.Companion.Empty) {
            rememberedTypeSetter = { value: String ->
                typeState.value = value
                Unit
            }
            composer.updateRememberedValue(rememberedTypeSetter)
        }
        val onTypeChange = rememberedTypeSetter as Function1<String, Unit>
        composer.endReplaceGroup()
        onTypeChange
        }, composer = composer, changed = 6)
        when {
                    // Only the exact value "client" shows the picker. Every other type, including
                    // an empty one, falls through to the name field.
                    counterpartyTypeState.value == "client" -> {
                        // Each branch has its own group key, so switching type never reuses the
                        // other branch's remembered setter.
                        composer.startReplaceGroup(1826791826)
                        sourceInformation(composer, "205@10824L29,203@10706L184")
                        // A blank id is shown as no selection.
                        val clientUuid: String? = counterpartyIdState.value.ifBlank { null }
                        EntityPickerField(label = "Cliente", options = clientOptions, value = clientUuid, onValueChange = run { val idState = counterpartyIdState
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        val idStateChanged = composer.changed(idState)
        var rememberedIdSetter = composer.rememberedValue()
        if (idStateChanged || rememberedIdSetter === Composer.Companion.Empty) {
            // Clearing the picker passes null, which is stored as "" and read back as null above.
            rememberedIdSetter = { id: String? ->
                idState.value = id.orEmpty()
                Unit
            }
            composer.updateRememberedValue(rememberedIdSetter)
        }
        val onIdChange = rememberedIdSetter as Function1<String?, Unit>
        composer.endReplaceGroup()
        onIdChange
        }, allowClear = true, composer = composer, changed = 24582, mask = 32)
        composer.endReplaceGroup()
            }
                    else -> {
                        composer.startReplaceGroup(1827012267)
                        sourceInformation(composer, "209@10989L25,208@10928L191")
                        FormTextField(
                            label = "Nome",
                            value = counterpartyNameState.value,
                            onValueChange = run { val nameState = counterpartyNameState
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):CashForm.kt#9igjgp")
        val nameStateChanged = composer.changed(nameState)
        var rememberedNameSetter = composer.rememberedValue()
        if (nameStateChanged || rememberedNameSetter === Composer.Companion.Empty) {
            rememberedNameSetter = { value: String ->
                nameState.value = value
                Unit
            }
            composer.updateRememberedValue(rememberedNameSetter)
        }
        val onNameChange = rememberedNameSetter as Function1<String, Unit>
        composer.endReplaceGroup()
        onNameChange
        },
                            placeholder = if (counterpartyTypeState.value == "vendor") "Fornitore" else "Controparte",
                            composer = composer,
                            changed = 6,
                            mask = 48
                        )
        composer.endReplaceGroup()
            }
                }
        if (isTraceInProgress()) traceEventEnd()
    }
}
