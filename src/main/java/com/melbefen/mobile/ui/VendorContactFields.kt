/*
 * Renders the vendor's contact and address inputs as controlled fields bound to seven states owned
 * by the caller. PEC, email, phone and street come one per line, then CAP, city and province share
 * one row. The function keeps no state of its own, so each edit goes through the caller's
 * MutableState and recomposes from there.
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

/**
 * Campi di contatto e indirizzo del fornitore; CAP, città e provincia
 * stanno su una riga con pesi 1:2:1.
 */
@Composable
fun VendorContactFields(
    pec: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    street: MutableState<String>,
    zip: MutableState<String>,
    city: MutableState<String>,
    province: MutableState<String>,
) {
    // Each field writes its text straight back to the caller's state, unchanged and unchecked, so
    // the caller owns the values.
    FormTextField("PEC", pec.value, { pec.value = it })
    FormTextField("Email", email.value, { email.value = it })
    FormTextField("Telefono", phone.value, { phone.value = it })
    FormTextField("Indirizzo", street.value, { street.value = it })
    // The two 8dp gaps come off first. On a 336dp row, CAP and Prov. each get 80dp and Città gets
    // 160dp.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // FormTextField is called without a modifier, so a weighted Column gives it its width.
        Column(Modifier.weight(1f)) { FormTextField("CAP", zip.value, { zip.value = it }) }
        Column(Modifier.weight(2f)) { FormTextField("Città", city.value, { city.value = it }) }
        // Prov. has the same weight as CAP, so the two short fields always have equal width.
        Column(Modifier.weight(1f)) { FormTextField("Prov.", province.value, { province.value = it }) }
    }
}
