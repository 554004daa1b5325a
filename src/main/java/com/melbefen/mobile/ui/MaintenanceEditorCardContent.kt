/*
 * Shows a form for creating or editing a maintenance intervention, reading and writing every field
 * through MutableState holders that the caller supplies and owns. Content draws the fields in a
 * scrollable column capped at 640dp. Salva passes the JsonObject from build to onSave, while
 * Annulla only calls onDismiss. The workshop is either a chosen vendor id or free text, and build
 * sends at most one of them as a non-null value.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.data.MaintenanceLogDto
import com.melbefen.mobile.data.WorkshopOption
import com.melbefen.mobile.ui.theme.Brand

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * existing is read only to pick the title. The field values shown come from the state holders, not
 * from it.
 */
internal class MaintenanceEditorCardContent(
    private val existing: MaintenanceLogDto?,
    private val typeState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val mileageKmState: MutableState<String>,
    private val workshops: List<WorkshopOption>,
    private val workshopVendorIdState: MutableState<String?>,
    private val workshopNameState: MutableState<String>,
    private val dateState: MutableState<LocalDate>,
    private val costState: MutableState<String>,
    private val invoiceRefState: MutableState<String>,
    private val nextKmState: MutableState<String>,
    private val nextDateState: MutableState<LocalDate?>,
    private val notesState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSave: (JsonObject) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Text(if (existing == null) "Nuovo intervento" else "Modifica intervento", color = Brand.ink, fontWeight = FontWeight.Bold, fontSize = 19.sp)
            Spacer(Modifier.height(8.dp))
            // A null from the picker is ignored, so the intervention date can never be cleared,
            // unlike the next-service date below.
            DateField("Data intervento", dateState.value) { if (it != null) dateState.value = it }
            SelectField("Tipo intervento", INTERVENTION_TYPE_LABEL.entries.map { it.toPair() }, typeState.value) { typeState.value = it }
            FormTextField("Descrizione *", descriptionState.value, { descriptionState.value = it }, "es. Cambio olio e filtri", singleLine = false)
            // Non-digits are stripped as the user types, so "12a3" becomes "123". toIntOrNull in
            // build then yields null only for an empty string or a value beyond Int range.
            FormTextField("Chilometri", mileageKmState.value, { mileageKmState.value = it.filter(Char::isDigit) }, numeric = true)
            // Officina: anagrafica oppure libera.
            SelectField(
                "Officina (anagrafica)",
                listOf("" to "— nessuna —") + workshops.map { it.id to (it.name ?: "—") },
                workshopVendorIdState.value ?: "",
            ) { workshopVendorIdState.value = it.ifBlank { null } }
            // The manual name field is hidden once a vendor is chosen, and the "— nessuna —"
            // entry's blank id is stored as null. Text typed here stays in state while hidden, but
            // build does not send it.
            if (workshopVendorIdState.value == null) {
                FormTextField("Officina (a mano)", workshopNameState.value, { workshopNameState.value = it })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cost text is not filtered. build turns a comma into a dot, so "12,50" is sent as
                // 12.5, and anything that still fails to parse is sent as null.
                Column(Modifier.weight(1f)) { FormTextField("Costo (€)", costState.value, { costState.value = it }, numeric = true) }
                Column(Modifier.weight(1f)) { FormTextField("Rif. fattura", invoiceRefState.value, { invoiceRefState.value = it }) }
            }
            DateField("Prossimo intervento (data)", nextDateState.value) { nextDateState.value = it }
            FormTextField("Prossimo intervento (km)", nextKmState.value, { nextKmState.value = it.filter(Char::isDigit) }, numeric = true)
            FormTextField("Note", notesState.value, { notesState.value = it }, singleLine = false)
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("Annulla") }
                Spacer(Modifier.width(8.dp))
                // Save stays disabled until the description has a non-whitespace character,
                // matching the trimmed value that build sends.
                Button(onClick = { onSave(build()) }, enabled = descriptionState.value.trim().isNotBlank()) { Text("Salva") }
            }
        }
    }

    /**
     * Every key is always present. Absent or unparsable optional values become JsonNull rather
     * than being left out, and dates use ISO form such as 2024-03-05.
     */
    private fun build() = buildJsonObject {
        put("interventionDate", dateState.value.format(DateTimeFormatter.ISO_LOCAL_DATE))
        put("interventionType", typeState.value)
        put("description", descriptionState.value.trim())
        put("mileageKm", mileageKmState.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("workshopVendorId", workshopVendorIdState.value?.let { JsonPrimitive(it) } ?: JsonNull)
        // With a vendor id set, workshopName is forced to null. Otherwise the trimmed name is
        // sent, or null if it is blank.
        put("workshopName", if (workshopVendorIdState.value == null) workshopNameState.value.trim().ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull else JsonNull)
        put("cost", costState.value.replace(",", ".").toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("invoiceRef", invoiceRefState.value.trim().ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull)
        // Unlike interventionDate, this may be null when no next date was picked.
        put("nextServiceDate", nextDateState.value?.format(DateTimeFormatter.ISO_LOCAL_DATE)?.let { JsonPrimitive(it) } ?: JsonNull)
        put("nextServiceKm", nextKmState.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("notes", notesState.value.trim().ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull)
    }
}
