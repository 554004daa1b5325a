package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DdtDto
import java.time.LocalDateTime

/**
 * Groups the DDT form's fields. Every state is owned by the caller, and the pickers write
 * selections straight back into it, so the caller reads the result from those same states.
 */
internal class DdtFormSheetContent(
    private val clientOptions: List<Pair<String, String>>,
    private val clientIdState: MutableState<String>,
    private val existing: DdtDto?,
    private val clients: List<ClientDto>,
    private val recipientNameState: MutableState<String>,
    private val recipientVatState: MutableState<String>,
    private val recipientTaxCodeState: MutableState<String>,
    private val recipientStreetState: MutableState<String>,
    private val recipientZipState: MutableState<String>,
    private val recipientCityState: MutableState<String>,
    private val recipientProvinceState: MutableState<String>,
    private val destinationNameState: MutableState<String>,
    private val destinationStreetState: MutableState<String>,
    private val destinationZipState: MutableState<String>,
    private val destinationCityState: MutableState<String>,
    private val destinationProvinceState: MutableState<String>,
    private val vehicleOptions: List<Pair<String, String>>,
    private val vehicleIdState: MutableState<String>,
    private val driverOptions: List<Pair<String, String>>,
    private val driverIdState: MutableState<String>,
    private val tripOptions: List<Pair<String, String>>,
    private val tripIdState: MutableState<String>,
    private val pickupAtState: MutableState<LocalDateTime>,
    private val deliveryAtState: MutableState<LocalDateTime>
) {

    @Composable
    operator fun invoke() {
        // The states hold plain strings, so a blank string means "nothing chosen". A blank value
        // is shown to the picker as null, and a null selection is stored back as "". The vehicle,
        // driver and trip pickers follow the same rule.
        EntityPickerField(
            label = "Cliente *",
            options = clientOptions,
            value = clientIdState.value.takeIf { it.isNotBlank() },
            onValueChange = { id ->
                clientIdState.value = id ?: ""
                // Prefill recipient and destination from the chosen client only for a new document
                if (existing == null) {
                    // This runs after the client id is written, so the fill reads the newly chosen
                    // client rather than the previous one. When an existing document is being
                    // edited, the recipient and destination fields keep their loaded values.
                    fillFromClient(
                        clients = clients,
                        clientIdState = clientIdState,
                        recipientNameState = recipientNameState,
                        recipientVatState = recipientVatState,
                        recipientTaxCodeState = recipientTaxCodeState,
                        recipientStreetState = recipientStreetState,
                        recipientZipState = recipientZipState,
                        recipientCityState = recipientCityState,
                        recipientProvinceState = recipientProvinceState,
                        destinationNameState = destinationNameState,
                        destinationStreetState = destinationStreetState,
                        destinationZipState = destinationZipState,
                        destinationCityState = destinationCityState,
                        destinationProvinceState = destinationProvinceState,
                        overwrite = false
                    )
                }
            },
            clearable = false
        )
        EntityPickerField(
            label = "Mezzo",
            options = vehicleOptions,
            value = vehicleIdState.value.takeIf { it.isNotBlank() },
            onValueChange = { vehicleIdState.value = it ?: "" },
            clearable = true
        )
        EntityPickerField(
            label = "Autista",
            options = driverOptions,
            value = driverIdState.value.takeIf { it.isNotBlank() },
            onValueChange = { driverIdState.value = it ?: "" },
            clearable = true
        )
        EntityPickerField(
            label = "Viaggio collegato",
            options = tripOptions,
            value = tripIdState.value.takeIf { it.isNotBlank() },
            onValueChange = { tripIdState.value = it ?: "" },
            clearable = true
        )
        // Pickup and delivery are edited separately; each callback replaces only its own state.
        DateTimeField(
            label = "Data/ora ritiro",
            value = pickupAtState.value,
            onValueChange = { pickupAtState.value = it ?: pickupAtState.value }
        )
        DateTimeField(
            label = "Data/ora consegna",
            value = deliveryAtState.value,
            onValueChange = { deliveryAtState.value = it ?: deliveryAtState.value }
        )
    }
}
