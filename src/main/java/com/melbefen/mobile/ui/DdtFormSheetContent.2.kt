package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.ui.theme.Brand

/**
 * Holds the caller's MutableState holders, not values, so every edit here is written straight back
 * to the owner's state.
 */
private class DdtFormSheetContent(
    private val clients: List<ClientDto>,
    private val clientId: androidx.compose.runtime.MutableState<String>,
    private val recipientName: androidx.compose.runtime.MutableState<String>,
    private val recipientVat: androidx.compose.runtime.MutableState<String>,
    private val recipientTaxCode: androidx.compose.runtime.MutableState<String>,
    private val recipientStreet: androidx.compose.runtime.MutableState<String>,
    private val recipientZip: androidx.compose.runtime.MutableState<String>,
    private val recipientCity: androidx.compose.runtime.MutableState<String>,
    private val recipientProvince: androidx.compose.runtime.MutableState<String>,
    private val destinationName: androidx.compose.runtime.MutableState<String>,
    private val destinationStreet: androidx.compose.runtime.MutableState<String>,
    private val destinationZip: androidx.compose.runtime.MutableState<String>,
    private val destinationCity: androidx.compose.runtime.MutableState<String>,
    private val destinationProvince: androidx.compose.runtime.MutableState<String>,
) {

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
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // No content description, since the text beside the icon already names the action.
            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(16.dp), tint = Brand.navy)
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
            Text("Compila dal cliente", color = Brand.navy, fontSize = 15.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
        }
        FormTextField("Denominazione *", recipientName.value, { recipientName.value = it })
        FormTextField("Partita IVA", recipientVat.value, { recipientVat.value = it })
        FormTextField("Codice fiscale", recipientTaxCode.value, { recipientTaxCode.value = it })
        FormTextField("Indirizzo", recipientStreet.value, { recipientStreet.value = it })
        // Weights 1:2:1 give CAP and Prov. a quarter of the row each and Città half.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
            Box(modifier = Modifier.weight(1f), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                FormTextField("CAP", recipientZip.value, { recipientZip.value = it })
            }
            Box(modifier = Modifier.weight(2f), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                FormTextField("Città", recipientCity.value, { recipientCity.value = it })
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                // Province is cut to its first two characters on every edit, so a typed or pasted
                // longer value keeps only those two.
                FormTextField("Prov.", recipientProvince.value, { recipientProvince.value = it.take(2) })
            }
        }
    }
}
