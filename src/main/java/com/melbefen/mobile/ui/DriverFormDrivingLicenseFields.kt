/*
 * Shows the driving licence number, categories and expiry date as form fields, each reading one
 * caller-owned MutableState and writing every edit straight back into it.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class DriverFormDrivingLicenseFields(
    private val drivingLicenseNumber: MutableState<String>,
    private val drivingLicenses: MutableState<String>,
    private val drivingLicenseExpiresAt: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke() {
        FormTextField("Numero patente", drivingLicenseNumber.value, { drivingLicenseNumber.value = it })
        // Categories stay one free-text String, not a parsed list; the extra argument gives a
        // comma-separated example.
        FormTextField("Categorie", drivingLicenses.value, { drivingLicenses.value = it }, "es. C,CE,D")
        DateField("Scadenza patente", drivingLicenseExpiresAt.value) { drivingLicenseExpiresAt.value = it }
    }
}
