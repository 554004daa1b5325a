/*
 * Binds the mandate date and signed flag to a date field and a toggle; clearing the date resets it
 * to today rather than storing null.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

@Composable
fun MandateFormSigned(signed: MutableState<Boolean>, mandateDate: MutableState<LocalDate>) {
    DateField("Data mandato", mandateDate.value,
        remember { { d ->
            mandateDate.value = d ?: LocalDate.now()
        } })
    FormToggleRow("Firmato dal sub-vettore", signed.value, remember(signed) { { v ->
        signed.value = v
    } })
}
