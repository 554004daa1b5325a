package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Campi di contatto e indirizzo del fornitore; CAP, città e provincia
 * stanno su una riga con pesi 1:2:1.
 */
@Composable
fun VendorFormFields(
    pecDelegate: androidx.compose.runtime.MutableState<String>,
    emailDelegate: androidx.compose.runtime.MutableState<String>,
    phoneDelegate: androidx.compose.runtime.MutableState<String>,
    streetDelegate: androidx.compose.runtime.MutableState<String>,
    zipDelegate: androidx.compose.runtime.MutableState<String>,
    cityDelegate: androidx.compose.runtime.MutableState<String>,
    provinceDelegate: androidx.compose.runtime.MutableState<String>,
) {
    // Each field writes its text straight back to the caller's state, unchanged and unchecked, so
    // the caller owns the values.
    FormTextField("PEC", pecDelegate.value, { pecDelegate.value = it })
    FormTextField("Email", emailDelegate.value, { emailDelegate.value = it })
    FormTextField("Telefono", phoneDelegate.value, { phoneDelegate.value = it })
    FormTextField("Indirizzo", streetDelegate.value, { streetDelegate.value = it })
    // The two 8dp gaps come off first. On a 336dp row, CAP and Prov. each get 80dp and Città gets
    // 160dp.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // FormTextField is called without a modifier, so a weighted Column gives it its width.
        Column(Modifier.weight(1f)) { FormTextField("CAP", zipDelegate.value, { zipDelegate.value = it }) }
        Column(Modifier.weight(2f)) { FormTextField("Città", cityDelegate.value, { cityDelegate.value = it }) }
        Column(Modifier.weight(1f)) { FormTextField("Prov.", provinceDelegate.value, { provinceDelegate.value = it }) }
    }
}
