/*
 * Shows three labelled text fields for contact details, each bound to a MutableState the caller
 * owns.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClientFormContactFields(
    email: MutableState<String>,
    phone: MutableState<String>,
    whatsappNumber: MutableState<String>,
) {
    // Each edit is written straight into the caller's state, which then supplies the field's
    // displayed text.
    FormTextField("Email", email.value, { email.value = it })
    FormTextField("Telefono", phone.value, { phone.value = it })
    FormTextField("WhatsApp", whatsappNumber.value, { whatsappNumber.value = it })
}
