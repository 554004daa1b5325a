/*
 * Renders the clauses step of the mandate form: a caption, a multi-line clauses field and a
 * toggle. Each control writes straight into caller-owned MutableState, so the parent reads the
 * edited text and the save-as-default choice from the same state objects.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

@Composable
fun MandateFormSheetClausesContent(
    clauses: MutableState<String>,
    saveDefault: MutableState<Boolean>,
) {
    Text(
        text = "Testo che compare nel PDF del mandato. Modificabile.",
        fontSize = 12.sp,
        color = Brand.subtle,
        modifier = Modifier.padding(bottom = 4.dp),
    )

    FormTextField(
        label = "Clausole",
        value = clauses.value,
        onValueChange = { clauses.value = it },
        singleLine = false,
    )

    // The toggle only records the choice in saveDefault; nothing here saves anything, so acting on
    // it is left to whoever holds that state.
    FormToggleRow(
        label = "Salva come modello predefinito dell'azienda",
        checked = saveDefault.value,
        onCheckedChange = { saveDefault.value = it },
    )
}
