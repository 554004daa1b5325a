/*
 * Renders the client and driver part of the rental form as a composable that the caller invokes
 * like a function. Each field reads its value from a MutableState passed in by the caller and
 * writes edits straight back, so the caller owns all state and sees changes on the next
 * recomposition. The client picker offers a create action only when canCreateClient is true, and
 * that action just sets createKind to CLIENT for the caller to act on.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class RentalFormSheetClientFields(
    private val contractNumber: MutableState<String>,
    private val status: MutableState<String>,
    private val contractSigned: MutableState<Boolean>,
    private val clientOptions: List<Pair<String, String>>,
    private val clientId: MutableState<String>,
    private val canCreateClient: Boolean,
    private val driverName: MutableState<String>,
    private val driverPhone: MutableState<String>,
    private val driverLicenseNumber: MutableState<String>,
    private val createKind: MutableState<CreateKind?>,
    private val driverLicenseExpiresAt: MutableState<LocalDate?>,
) {
    @Composable
    operator fun invoke() {
        FormTextField(
            label = "Numero contratto",
            value = contractNumber.value,
            onValueChange = { contractNumber.value = it },
            placeholder = "auto / libero",
        )

        // The chosen status is stored as whatever value SelectField hands back from
        // RENTAL_STATUS_OPTIONS, with no further checks here.
        SelectField("Stato", RENTAL_STATUS_OPTIONS, status.value, { status.value = it })

        FormToggleRow(
            label = "Contratto firmato dal cliente",
            checked = contractSigned.value,
            onCheckedChange = { contractSigned.value = it },
        )

        // A blank clientId is shown as no selection, and clearing writes an empty string back, so
        // clientId never holds null: "" becomes null, and a clear returns "".
        EntityPickerField(
            label = "Cliente",
            options = clientOptions,
            value = clientId.value.ifBlank { null },
            onValueChange = { clientId.value = it ?: "" },
            clearable = true,
            onCreate = if (canCreateClient) ({ createKind.value = CreateKind.CLIENT }) else null,
        )

        FormTextField("Conducente", driverName.value, { driverName.value = it }, placeholder = "Nome e cognome")
        FormTextField("Telefono", driverPhone.value, { driverPhone.value = it }, placeholder = "+39 …")
        FormTextField("Patente n.", driverLicenseNumber.value, { driverLicenseNumber.value = it })
        // The licence expiry may stay null, since the row is optional and passes null through
        // unchanged.
        RentOptionalDateRow(
            label = "Scadenza patente",
            date = driverLicenseExpiresAt.value,
            onDateChange = { driverLicenseExpiresAt.value = it },
        )
    }
}
