/*
 * Shows a scrollable Compose form for creating a DDT from a trip and turns the entered values into
 * a JSON payload. The caller owns every field's MutableState and passes it in, so each edit writes
 * straight into state held outside this class. Pressing the create button builds a JsonObject from
 * that state plus ids and schedule fields read from the trip, then hands it to onSave. Cancel only
 * calls onDismiss. Saving stays disabled while the trip has no clientId.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.ui.theme.Brand

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Keeps no state of its own, so entered values last as long as the caller keeps the MutableState
 * objects passed here.
 */
internal class DdtCreateDialogContent(
    private val reason: MutableState<String>,
    private val aspect: MutableState<String>,
    private val numPackages: MutableState<String>,
    private val weight: MutableState<String>,
    private val notes: MutableState<String>,
    private val ddtDate: MutableState<LocalDate>,
    private val portoFranco: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val trip: TripDto,
    private val onSave: (JsonObject) -> Unit,
) {

    @Composable
    fun Content() {
        // The 640dp cap together with verticalScroll lets the form scroll when its fields, such as
        // long notes, are taller than that.
        Column(
            Modifier
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Text("Nuovo DDT dal viaggio", color = Brand.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(
                "Mittente e destinatario si compilano da soli con azienda e cliente del viaggio (come sul web).",
                color = Brand.subtle,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            // The callback may deliver null, and the previous date is kept in that case, so
            // ddtDate always holds a date for formatting on save.
            DateField("Data DDT", ddtDate.value) { ddtDate.value = it ?: ddtDate.value }
            SelectField("Causale trasporto", TRANSPORT_REASONS, reason.value, { reason.value = it })
            SelectField("Aspetto dei beni", ASPECT_OPTIONS, aspect.value, { aspect.value = it })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = portoFranco.value, onCheckedChange = { portoFranco.value = it })
                Text("Porto franco (altrimenti assegnato)", color = Brand.ink, fontSize = 14.sp)
            }
            // Non-digits are dropped as the user types, so "12a" becomes "12". A count too large
            // for Int still fails toIntOrNull on save and is left out.
            FormTextField(
                label = "Numero colli",
                value = numPackages.value,
                onValueChange = { numPackages.value = it.filter { c -> c.isDigit() } },
                numeric = true,
            )
            // Commas become dots so that "12,5" parses as 12.5 on save. Text that still doesn't
            // parse, such as "1.2.3", leaves the weight out.
            FormTextField(
                label = "Peso totale (kg)",
                value = weight.value,
                onValueChange = { weight.value = it.replace(",", ".") },
                numeric = true,
            )
            FormTextField("Note", notes.value, { notes.value = it }, singleLine = false)

            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onDismiss) { Text("Annulla") }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        onSave(
                            buildJsonObject {
                                // ISO_LOCAL_DATE writes the date in yyyy-MM-dd form.
                                put("ddtDate", JsonPrimitive(ddtDate.value.format(DateTimeFormatter.ISO_LOCAL_DATE)))
                                // The button is enabled only when trip.clientId is non-null, and
                                // this assertion relies on that.
                                put("clientId", JsonPrimitive(trip.clientId!!))
                                put("tripId", JsonPrimitive(trip.id))
                                // Optional trip fields are omitted from the payload rather than
                                // sent as JSON null.
                                trip.vehicleId?.let { put("vehicleId", JsonPrimitive(it)) }
                                trip.primaryDriverId?.let { put("driverId", JsonPrimitive(it)) }
                                put("transportReason", JsonPrimitive(reason.value))
                                put("aspectAppearance", JsonPrimitive(aspect.value))
                                // The transport mode is always "vettore", and this form offers no
                                // field to change it.
                                put("transportBy", JsonPrimitive("vettore"))
                                // The checkbox picks between the two port types, and unchecked
                                // means "assegnato".
                                put("portType", JsonPrimitive(if (portoFranco.value) "franco" else "assegnato"))
                                // A blank or unparseable count omits the key.
                                numPackages.value.toIntOrNull()?.let { put("numPackages", JsonPrimitive(it)) }
                                weight.value.toDoubleOrNull()?.let { put("totalWeightKg", JsonPrimitive(it)) }
                                trip.scheduledPickupAt?.let { put("pickupAt", JsonPrimitive(it)) }
                                trip.scheduledDeliveryAt?.let { put("deliveryAt", JsonPrimitive(it)) }
                                // Notes are trimmed, and notes that hold only whitespace are not
                                // sent.
                                notes.value.trim().takeIf { it.isNotBlank() }?.let { put("notes", JsonPrimitive(it)) }
                                // Every DDT created here is sent with status "issued".
                                put("status", JsonPrimitive("issued"))
                            },
                        )
                    },
                    content = { Text("Crea DDT") },
                    enabled = trip.clientId != null,
                )
            }
        }
    }
}
