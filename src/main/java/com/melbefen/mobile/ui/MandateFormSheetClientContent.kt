/*
 * Shows a client picker bound to the caller's clientId state, where an empty string means no
 * client is chosen.
 */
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
    // Blank ids go to the picker as null, and a null pick is stored back as "".
    EntityPickerField(
        label = "Cliente",
        options = clientOptions,
        value = clientId.value.ifBlank { null },
        onValueChange = { clientId.value = it ?: "" },
        onCreate = if (canCreateClient) {
            { createKind.value = CreateKind.CLIENT }
        } else {
            // A null onCreate withholds the create action; otherwise it sets createKind to CLIENT.
            null
        },
    )
}
