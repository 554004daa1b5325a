/*
 * Lets the user pick a subcontracted trip and copies that trip's data into the mandate form state
 * through applyTrip, with a hint under the picker about reviewing the filled sections.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.ui.theme.Brand

@Composable
fun MandateFormSubTrip(
    tripOptions: List<Pair<String, String>>,
    tripId: MutableState<String>,
    subTrips: List<TripDto>,
    vendorId: MutableState<String>,
    clientId: MutableState<String>,
    price: MutableState<String>,
    load: StopUi,
    unload: StopUi
) {
    // A blank trip id is passed as null so the picker shows no selection, and the callback is
    // rebuilt when the trip list or a state holder changes.
    EntityPickerField("Viaggio (subvezione)", tripOptions, tripId.value.ifBlank { null },
        remember(tripId, subTrips, vendorId, clientId, price) {
            {
                    // A cleared selection leaves every field as it is.
                    it ->
                if (it != null) applyTrip(subTrips, tripId, vendorId, clientId, price, load, unload, it)
            }
        }, true)
    Text("Prende sub-vettore, cliente, prezzo, indirizzi e date dal viaggio in subvezione. Dopo controlla le sezioni sotto.",
        modifier = Modifier.padding(top = 4.dp), color = Brand.subtle, fontSize = 12.sp)
}
