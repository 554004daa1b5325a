package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.Pair

@Composable
fun MandateFormSheetClientContent(
    clientOptions: List<Pair<String, String>>,
    clientId: MutableState<String>,
    canCreateClient: Boolean,
    createKind: MutableState<CreateKind?>,
) {
    // The "" to null mapping matches the vendor picker, but a client is required.
    EntityPickerField(
        label = "Cliente",
        options = clientOptions,
        selectedId = clientId.value.ifBlank { null },
        onSelected = { clientId.value = it ?: "" },
        required = true,
        onCreateNew = if (canCreateClient) {
            { createKind.value = CreateKind.CLIENT }
        } else {
            null
        },
    )
}
