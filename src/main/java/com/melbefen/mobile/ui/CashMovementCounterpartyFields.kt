/*
 * Renders the counterparty inputs of a cash movement from three states owned by the caller. The
 * type selector writes the type, and the type decides which input follows. A "client" type shows a
 * picker that writes the id, and any other type shows a name field that writes free text.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Counterparty section: a type selector, then either a client picker or a free-text name,
 * depending on the selected type.
 */
@Composable
internal fun CashMovementCounterpartyFields(
    counterpartyTypeState: MutableState<String>,
    clientOptions: List<Pair<String, String>>,
    counterpartyIdState: MutableState<String>,
    counterpartyNameState: MutableState<String>,
) {
    // Changing the type here leaves the id and the name untouched, so both come back after
    // switching back.
    SelectField(label = "Tipo controparte", options = COUNTERPARTY_TYPE_OPTIONS, value = counterpartyTypeState.value, onValueChange = { counterpartyTypeState.value = it })
    when {
        // Only the exact value "client" shows the picker. Every other type, including
        // an empty one, falls through to the name field.
        counterpartyTypeState.value == "client" -> {
            // A blank id is shown as no selection.
            val clientUuid: String? = counterpartyIdState.value.ifBlank { null }
            // Clearing the picker passes null, which is stored as "" and read back as null above.
            EntityPickerField(label = "Cliente", options = clientOptions, value = clientUuid, onValueChange = { id -> counterpartyIdState.value = id.orEmpty() }, clearable = true)
        }
        else -> {
            // "vendor" and "other" share this field and differ only in the placeholder.
            FormTextField(
                label = "Nome",
                value = counterpartyNameState.value,
                onValueChange = { counterpartyNameState.value = it },
                placeholder = if (counterpartyTypeState.value == "vendor") "Fornitore" else "Controparte",
            )
        }
    }
}
