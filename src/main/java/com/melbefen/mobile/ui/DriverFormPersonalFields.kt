/*
 * Renders the driver's personal-data inputs, each reading from and writing straight back to a
 * caller-owned MutableState, so the caller holds every value and each edit triggers recomposition
 * of whatever reads that state.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Campi anagrafici del conducente: nome e cognome affiancati,
 * DateField per la data di nascita, testo libero per il luogo di nascita.
 */
@Composable
internal fun DriverFormPersonalFields(
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    dateOfBirth: MutableState<LocalDate?>,
    placeOfBirth: MutableState<String>
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both columns use weight 1f, so first and last name split the row's width equally after
        // the 8 dp gap.
        Column(modifier = Modifier.weight(1f)) { FormTextField("Nome *", firstName.value, { firstName.value = it }) }
        Column(modifier = Modifier.weight(1f)) { FormTextField("Cognome *", lastName.value, { lastName.value = it }) }
    }
    // The state is nullable, so it can hold no date at all.
    DateField("Data di nascita", dateOfBirth.value) { dateOfBirth.value = it }
    FormTextField("Luogo di nascita", placeOfBirth.value, { placeOfBirth.value = it })
}
