package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

@Composable
fun DdtFormSheetFields(
    numPackages: MutableState<String>,
    totalsManual: MutableState<Boolean>,
    totalWeight: MutableState<String>,
    totalVolume: MutableState<String>,
) {
    FormTextField(
        "Numero colli",
        numPackages.value,
        {
            // Keeps only digits, so pasted "12 colli" becomes "12"; any edit sets totalsManual so
            // row-derived totals stop overwriting it.
            numPackages.value = it.filter(Char::isDigit)
            totalsManual.value = true
        },
        numeric = true,
    )
    FormTextField("Peso totale (kg)", totalWeight.value, {
        totalWeight.value = it
        totalsManual.value = true
    }, numeric = true)
    // Volume edits leave totalsManual unchanged, matching the hint that only packages and weight
    // come from the rows.
    FormTextField("Volume (m³)", totalVolume.value, { totalVolume.value = it }, numeric = true)
    Text(
        "Colli e peso si calcolano dalle righe finché non li modifichi a mano.",
        fontSize = 11.sp,
        color = Brand.subtle,
        modifier = Modifier.padding(top = 4.dp),
    )
}
