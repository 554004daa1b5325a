/*
 * Lays out the DDT form's link, recipient, destination and carrier sections, each drawn from
 * MutableState holders owned by the form sheet. The two classes are built with all their states
 * and then invoked as composables, while the plain functions take the states directly. Data flows
 * one way: pickers and text fields write into the states, and fillFromClient or applyCarrierVendor
 * copy client or vendor data into several of them at once. The form later saves whatever the
 * states hold, so nothing here keeps a copy of its own.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DdtDto
import java.time.LocalDateTime
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand
import androidx.compose.ui.Alignment
import androidx.compose.runtime.State
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.VendorDto

/**
 * Groups the DDT form's fields. Every state is owned by the caller, and the pickers write
 * selections straight back into it, so the caller reads the result from those same states.
 */
internal class DdtFormSheetLinks(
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
    private val pickupAtState: MutableState<LocalDateTime?>,
    private val deliveryAtState: MutableState<LocalDateTime?>
) {

    /**
     * Declared as operator invoke so the caller can build the section and draw it in one
     * expression with (). It reads every state during composition, so a change to any of them
     * redraws the section.
     */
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
        // Clearable, unlike the client picker. Clearing stores an empty string, which the blank
        // check above turns back into no selection. Vehicles without a plate are listed by their
        // id.
        EntityPickerField(
            label = "Mezzo",
            options = vehicleOptions,
            value = vehicleIdState.value.takeIf { it.isNotBlank() },
            onValueChange = { vehicleIdState.value = it ?: "" },
            clearable = true
        )
        // Clearable like the vehicle picker, with options that pair each driver id with the full
        // name shown.
        EntityPickerField(
            label = "Autista",
            options = driverOptions,
            value = driverIdState.value.takeIf { it.isNotBlank() },
            onValueChange = { driverIdState.value = it ?: "" },
            clearable = true
        )
        // Links the DDT to a trip. The options show the trip number, or the id when a trip has
        // none, and clearing leaves an empty string.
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
        // A null from the field leaves the stored value as it is, so this callback alone never
        // clears a date once one is set.
        DateTimeField(
            label = "Data/ora consegna",
            value = deliveryAtState.value,
            onValueChange = { deliveryAtState.value = it ?: deliveryAtState.value }
        )
    }
}

/**
 * Holds the caller's MutableState holders, not values, so every edit here is written straight back
 * to the owner's state.
 */
internal class DdtFormSheetRecipient(
    private val clients: List<ClientDto>,
    private val clientId: MutableState<String>,
    private val recipientName: MutableState<String>,
    private val recipientVat: MutableState<String>,
    private val recipientTaxCode: MutableState<String>,
    private val recipientStreet: MutableState<String>,
    private val recipientZip: MutableState<String>,
    private val recipientCity: MutableState<String>,
    private val recipientProvince: MutableState<String>,
    private val destinationName: MutableState<String>,
    private val destinationStreet: MutableState<String>,
    private val destinationZip: MutableState<String>,
    private val destinationCity: MutableState<String>,
    private val destinationProvince: MutableState<String>,
) {

    /**
     * Draws a fill button above the recipient fields. When a client is chosen, one tap copies that
     * client's data over whatever is typed, because overwrite is true here. With no client chosen,
     * fillFromClient finds no match and changes nothing.
     */
    @Composable
    operator fun invoke() {
        // Clip comes before background so the tint follows the rounded corners, and padding comes
        // after the click modifier so the padded area also responds to taps.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Brand.navy.copy(alpha = 0.06f))
                .clickableText(clientId.value.isNotBlank()) {
                    // Both the recipient and the destination holders are handed over, so one tap
                    // can overwrite fields typed in either group.
                    fillFromClient(clients, clientId, recipientName, recipientVat, recipientTaxCode,
                       recipientStreet, recipientZip, recipientCity, recipientProvince,
                       destinationName, destinationStreet, destinationZip,
                       destinationCity, destinationProvince, true)
                }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, since the text beside the icon already names the action.
            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(16.dp), tint = Brand.navy)
            Spacer(modifier = Modifier.width(8.dp))
            // The label is 15sp SemiBold navy, matching the icon tint, so the whole row reads as
            // one action.
            Text("Compila dal cliente", color = Brand.navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // The form's save button stays disabled while this name is blank.
        FormTextField("Denominazione *", recipientName.value, { recipientName.value = it })
        // VAT is free text with no format check here.
        FormTextField("Partita IVA", recipientVat.value, { recipientVat.value = it })
        // The tax code is a separate field from VAT, and fillFromClient fills each one from its
        // own client field.
        FormTextField("Codice fiscale", recipientTaxCode.value, { recipientTaxCode.value = it })
        // The street is one free-text line, and CAP, city and province follow in the row below.
        FormTextField("Indirizzo", recipientStreet.value, { recipientStreet.value = it })
        // Weights 1:2:1 give CAP and Prov. a quarter of the row each and Città half.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each Box takes its share of the row through its weight. TopStart keeps each field at
            // the top left if the fields differ in height.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // CAP is stored as typed, with no length limit, unlike the province.
                FormTextField("CAP", recipientZip.value, { recipientZip.value = it })
            }
            // The city Box has weight 2f, so once the 8dp gaps are taken out it gets half of the
            // remaining width.
            Box(modifier = Modifier.weight(2f), contentAlignment = Alignment.TopStart) {
                FormTextField("Città", recipientCity.value, { recipientCity.value = it })
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Province is cut to its first two characters on every edit, so a typed or pasted
                // longer value keeps only those two.
                FormTextField("Prov.", recipientProvince.value, { recipientProvince.value = it.take(2) })
            }
        }
    }
}

/**
 * Each edit writes straight into the caller's MutableState, so the caller owns the values and
 * reads them when the form is submitted.
 */
@Composable
internal fun DdtFormSheetDestination(
    destinationName: MutableState<String>,
    destinationStreet: MutableState<String>,
    destinationZip: MutableState<String>,
    destinationCity: MutableState<String>,
    destinationProvince: MutableState<String>,
) {
    // Optional, unlike the recipient's name, so a blank destination name does not block saving.
    FormTextField(
        label = "Denominazione",
        value = destinationName.value,
        onValueChange = { destinationName.value = it },
    )
    // These fields can also be filled by fillFromClient, which writes the client's billing address
    // here as well as into the recipient fields.
    FormTextField(
        label = "Indirizzo",
        value = destinationStreet.value,
        onValueChange = { destinationStreet.value = it },
    )
    // Weights split the row 1:2:1, so the city takes half the width and the postcode and province
    // take a quarter each.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Unlike the recipient row, these Boxes set no contentAlignment, so each field sits at the
        // Box's default top-start corner.
        Box(modifier = Modifier.weight(1f)) {
            // CAP is kept exactly as typed, with no length cut.
            FormTextField(
                label = "CAP",
                value = destinationZip.value,
                onValueChange = { destinationZip.value = it },
            )
        }
        Box(modifier = Modifier.weight(2f)) {
            // The city accepts any text, like the other destination fields apart from the
            // province.
            FormTextField(
                label = "Città",
                value = destinationCity.value,
                onValueChange = { destinationCity.value = it },
            )
        }
        // Longer input is cut, not rejected: pasting "ABC" stores "AB", with case left unchanged.
        Box(modifier = Modifier.weight(1f)) {
            // Province codes are at most two characters
            FormTextField(
                label = "Prov.",
                value = destinationProvince.value,
                onValueChange = { destinationProvince.value = it.take(2) },
            )
        }
    }
}

/**
 * All state is owned by the caller.
 */
@Composable
fun DdtFormSheetCarrier(
    vendorOptions: List<Pair<String, String>>,
    carrierVendorId: MutableState<String>,
    vendorsState: State<UiState<List<VendorDto>>>,
    carrierName: MutableState<String>,
    carrierVat: MutableState<String>,
    carrierStreet: MutableState<String>,
    carrierZip: MutableState<String>,
    carrierCity: MutableState<String>,
    carrierProvince: MutableState<String>,
) {
    // Only the name and VAT states are passed on selection, so street, CAP, city and province are
    // never changed by picking a vendor and keep whatever was typed.
    EntityPickerField(
        label = "Da fornitore",
        options = vendorOptions,
        value = carrierVendorId.value,
        onValueChange = { applyCarrierVendor(carrierVendorId, vendorsState, carrierName, carrierVat, it) },
    )
    // Typing here overwrites a picker-filled value without clearing carrierVendorId, so the
    // selection can stay set after manual edits.
    FormTextField("Denominazione", carrierName.value, { carrierName.value = it })
    // Also set by applyCarrierVendor, which writes an empty string when the vendor has no VAT
    // number.
    FormTextField("Partita IVA", carrierVat.value, { carrierVat.value = it })
    // The street and the row below are filled only by hand, since the vendor picker never touches
    // them.
    FormTextField("Indirizzo", carrierStreet.value, { carrierStreet.value = it })
    // Weights 1:2:1 give the city half of the row width, with CAP and province a quarter each,
    // less the 8dp gaps.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // CAP and city keep the text as typed, and only the province is cut.
        Box(Modifier.weight(1f)) { FormTextField("CAP", carrierZip.value, { carrierZip.value = it }) }
        Box(Modifier.weight(2f)) { FormTextField("Città", carrierCity.value, { carrierCity.value = it }) }
        // Province input is limited to two characters
        Box(Modifier.weight(1f)) { FormTextField("Prov.", carrierProvince.value, { carrierProvince.value = it.take(2) }) }
    }
    // Keep this hint in step with the fields the picker fills.
    Text(
        "Il vettore selezionato compila denominazione e P.IVA.",
        color = Brand.subtle,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}
