/*
 * Renders the body of an employee form as a sequence of fields. Each field is bound two-way to a
 * MutableState owned by the caller: it shows that state's value and writes edits straight back to
 * it. The composable holds no state of its own, so the caller reads the states when saving.
 * Passing an existing employee changes nothing except the tax code helper text.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melbefen.mobile.data.EmployeeDto
import java.time.LocalDate

/**
 * Emits its fields without a wrapping layout, so the caller's enclosing layout decides how they
 * stack.
 */
@Composable
private fun EmployeeFormContent(
    matricola: MutableState<String>,
    qualificationOptions: List<Pair<String, String>>,
    qualification: MutableState<String>,
    taxCode: MutableState<String>,
    existing: EmployeeDto?,
    phone: MutableState<String>,
    email: MutableState<String>,
    isAlsoDriver: MutableState<Boolean>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    dateOfBirth: MutableState<LocalDate?>,
    placeOfBirth: MutableState<String>,
    nationality: MutableState<String>
) {
    FormTextField(label = "Matricola", value = matricola.value, onValueChange = { matricola.value = it })
    SelectField(label = "Qualifica CCNL", options = qualificationOptions, value = qualification.value, onValueChange = { qualification.value = it })
    // First and last name share one row, split evenly with weight 1f each and 8 dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(modifier = Modifier.weight(1f)) {
            FormTextField(label = "Nome *", value = firstName.value, onValueChange = { firstName.value = it })
        }
        Column(modifier = Modifier.weight(1f)) {
            FormTextField(label = "Cognome *", value = lastName.value, onValueChange = { lastName.value = it })
        }
    }
    // The helper hint is shown only when editing an existing employee, and tells the user that
    // leaving the field empty keeps the stored code.
    FormTextField(label = "Codice fiscale", value = taxCode.value, onValueChange = { taxCode.value = it }, helper = if (existing != null) "lascia vuoto per non modificarlo" else "")
    // The date state is nullable, so DateField receives null while no birth date is set.
    DateField(label = "Data di nascita", value = dateOfBirth.value, onValueChange = { dateOfBirth.value = it })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With weights 2f and 1f, birthplace takes two thirds of the row and nationality one
        // third.
        Column(modifier = Modifier.weight(2f)) {
            FormTextField(label = "Luogo di nascita", value = placeOfBirth.value, onValueChange = { placeOfBirth.value = it })
        }
        Column(modifier = Modifier.weight(1f)) {
            // Each edit is uppercased and then cut to two characters, so typing "itA" stores "IT".
            FormTextField(label = "Nazionalità", value = nationality.value, onValueChange = { nationality.value = it.uppercase().take(2) }, helper = "ISO 2")
        }
    }
    FormTextField(label = "Telefono", value = phone.value, onValueChange = { phone.value = it })
    FormTextField(label = "Email", value = email.value, onValueChange = { email.value = it })
    FormToggleRow(label = "È anche autista", checked = isAlsoDriver.value, onCheckedChange = { isAlsoDriver.value = it })
}
