package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

/**
 * Sender block of the DDT form: name, VAT number, tax code, street, then ZIP, city and
 * province on one row, followed by a hint that empty fields fall back to the company data.
 * The province is limited to two characters.
 */
@Composable
internal fun SenderAddressFields(
  senderName: MutableState<String>,
  senderVat: MutableState<String>,
  senderTaxCode: MutableState<String>,
  senderStreet: MutableState<String>,
  senderZip: MutableState<String>,
  senderCity: MutableState<String>,
  senderProvince: MutableState<String>
) {
    // Each field writes straight into the caller's state, which stays the only copy of the values.
    FormTextField("Denominazione", senderName.value, { senderName.value = it })
    FormTextField("Partita IVA", senderVat.value, { senderVat.value = it })
    FormTextField("Codice fiscale", senderTaxCode.value, { senderTaxCode.value = it })
    FormTextField("Indirizzo", senderStreet.value, { senderStreet.value = it })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Weights 1:2:1 split the row after the 8 dp gaps, giving the city half the remaining
        // width and ZIP and province a quarter each.
        Box(Modifier.weight(1f)) {
            FormTextField("CAP", senderZip.value, { senderZip.value = it })
        }
        Box(Modifier.weight(2f)) {
            FormTextField("Città", senderCity.value, { senderCity.value = it })
        }
        Box(Modifier.weight(1f)) {
            // Input is cut to its first two characters on every change, so a paste like "MIL" is
            // stored as "MI" and the state never holds more than two.
            FormTextField("Prov.", senderProvince.value, { senderProvince.value = it.take(2) })
        }
    }
    Text(
        "Se lasci vuoto, vengono usati i dati fiscali dell'azienda.",
        Modifier.padding(top = 4.dp),
        color = Brand.subtle,
        fontSize = 11.sp
    )
}
