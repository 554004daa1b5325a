/*
 * Draws the driving-licence fields of an employee form (number, categories and expiry), followed
 * by a small hint line. Each field reads one of the MutableState objects the caller passes in and
 * writes edits straight back into it, so the caller owns the form state.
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
import java.time.LocalDate

internal class EmployeeFormLicenseContent(
    private val drivingLicenseNumber: MutableState<String>,
    private val drivingLicenses: MutableState<String>,
    private val drivingLicenseExpiresAt: MutableState<LocalDate?>
) {
    @Composable operator fun invoke() {
        FormTextField("Numero patente", drivingLicenseNumber.value, { drivingLicenseNumber.value = it })
        // Categories stay a single free-text string. The fourth argument shows the expected
        // comma-separated form, and nothing here splits or checks the input.
        FormTextField("Categorie", drivingLicenses.value, { drivingLicenses.value = it }, "es. C, CE, D")
        DateField("Scadenza patente", drivingLicenseExpiresAt.value) { drivingLicenseExpiresAt.value = it }
        Text(
            "Categorie separate da virgola.",
            modifier = Modifier.padding(top = 2.dp),
            color = Brand.subtle,
            fontSize = 12.sp
        )
    }
}
