/*
 * Renders the required name input and the kind picker, each writing user input straight back into
 * its own MutableState.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun WarehouseCategoryNameKindFields(
    nameState: MutableState<String>,
    kindState: MutableState<String>,
) {
    FormTextField(
        label = "Nome categoria *",
        value = nameState.value,
        onValueChange = { nameState.value = it },
        placeholder = "es. Filtri",
    )
    // Kind choices come from WAREHOUSE_KIND_OPTIONS, and the picked value is stored unchanged.
    SelectField("Tipo", WAREHOUSE_KIND_OPTIONS, kindState.value) { kindState.value = it }
}
