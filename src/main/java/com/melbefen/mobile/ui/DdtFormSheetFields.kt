/*
 * Renders parts of a DDT form bound to MutableState holders owned by the caller, so every edit is
 * written straight back and the caller reads current values from the same holders. One composable
 * draws the header choices: a date plus select lists fed by the DDT_*_OPTS option lists. The other
 * draws package count, total weight and volume. Editing count or weight sets totalsManual to true,
 * which the caption ties to stopping the automatic calculation from the rows.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand

@Composable
internal fun DdtFormSheetDocumentFields(
    reason: MutableState<String>,
    aspect: MutableState<String>,
    transportBy: MutableState<String>,
    portType: MutableState<String>,
    status: MutableState<String>,
    ddtDate: MutableState<LocalDate>,
) {
    // A cleared date arrives as null and falls back to today, so ddtDate never holds null.
    DateField("Data DDT", ddtDate.value) { ddtDate.value = it ?: LocalDate.now() }
    SelectField("Causale trasporto", DDT_REASON_OPTS, reason.value) { reason.value = it }
    SelectField("Aspetto dei beni", DDT_ASPECT_OPTS, aspect.value) { aspect.value = it }
    SelectField("Trasporto a cura", DDT_TRANSPORT_BY_OPTS, transportBy.value) { transportBy.value = it }
    SelectField("Porto", DDT_PORT_OPTS, portType.value) { portType.value = it }
    SelectField("Stato", DDT_STATUS_OPTS, status.value) { status.value = it }
}

@Composable
fun DdtFormSheetTotals(
    numPackages: MutableState<String>,
    totalsManual: MutableState<Boolean>,
    totalWeight: MutableState<String>,
    totalVolume: MutableState<String>,
) {
    FormTextField(
        "Numero colli",
        numPackages.value,
        {
            // Non-digits are dropped, so "12a" is stored as "12"; the manual flag is raised on
            // every edit, even when filtering leaves the value unchanged.
            numPackages.value = it.filter(Char::isDigit)
            totalsManual.value = true
        },
        numeric = true,
    )
    FormTextField("Peso totale (kg)", totalWeight.value, {
        totalWeight.value = it
        totalsManual.value = true
    }, numeric = true)
    // Unlike count and weight, volume edits leave totalsManual untouched.
    FormTextField("Volume (m³)", totalVolume.value, { totalVolume.value = it }, numeric = true)
    Text(
        "Colli e peso si calcolano dalle righe finché non li modifichi a mano.",
        fontSize = 11.sp,
        color = Brand.subtle,
        modifier = Modifier.padding(top = 4.dp),
    )
}
