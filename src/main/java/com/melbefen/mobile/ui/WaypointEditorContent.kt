/*
 * Renders the add/edit waypoint form inside a scrollable column capped at 640 dp. Each field reads
 * and writes a MutableState owned by the caller, so the caller keeps the values across
 * recompositions and prepares them before the form opens. The address field works with searching,
 * suggestions, lat and lng. Typing clears the coordinates, and picking a suggestion fills them
 * back in. Nothing is handed back until the save button builds a DraftWaypoint from the current
 * states and passes it to onSave; cancelling only calls onDismiss.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.data.GeocodeHit
import com.melbefen.mobile.ui.theme.Brand

import java.time.LocalDateTime

/**
 * Contenuto della finestra modale aggiungi/modifica tappa.
 * Nome, tipo, indirizzo con AUTOCOMPLETE (suggerimenti + coordinate),
 * arrivo/partenza (data+ora), sosta minima, rimorchio scelto da elenco, NOTA PER L'AUTISTA.
 */
@Composable
fun ColumnScope.WaypointEditorContent(
    existing: DraftWaypoint?,
    label: MutableState<String>,
    type: MutableState<String>,
    address: MutableState<String>,
    minStop: MutableState<String>,
    trailerOptions: List<Pair<String, String>>,
    trailerPlate: MutableState<String>,
    notes: MutableState<String>,
    lat: MutableState<Double?>,
    lng: MutableState<Double?>,
    searching: MutableState<Boolean>,
    suggestions: MutableState<List<GeocodeHit>>,
    suppress: MutableState<Boolean>,
    arrival: MutableState<LocalDateTime?>,
    departure: MutableState<LocalDateTime?>,
    onDismiss: () -> Unit,
    onSave: (DraftWaypoint) -> Unit,
) = Column(
    Modifier
        .heightIn(max = 640.dp)
        .verticalScroll(rememberScrollState())
        .padding(20.dp),
    verticalArrangement = Arrangement.Top,
) {
    // The title depends only on whether an existing waypoint was passed in.
    Text(
        if (existing == null) "Nuova tappa" else "Modifica tappa",
        color = Brand.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(8.dp))

    FormTextField("Nome tappa *", label.value, { label.value = it }, "es. Deposito Milano")

    // The options come from every entry in WAYPOINT_TYPE_LABEL as key/label pairs, and the current
    // type value is passed in as the selection.
    SelectField(
        "Tipo",
        WAYPOINT_TYPE_LABEL.entries.map { it.key to it.value },
        type.value, { type.value = it },
    )

    // Indirizzo con autocomplete.
    FormTextField(
        "Indirizzo", address.value,
        {
            address.value = it
            // Any manual edit drops both coordinates, so the waypoint counts as unpositioned until
            // a suggestion is picked again.
            lat.value = null; lng.value = null    // modifico a mano -> coordinate da riconfermare
        },
        placeholder = "inizia a scrivere: ti suggerisco…",
    )
    // The searching flag is only read here to show a hint; this form never sets it.
    if (searching.value) {
        Text("cerco indirizzi…", color = Brand.subtle, fontSize = 12.sp)
    }
    // Each hit becomes one tappable row, and an empty list draws nothing.
    suggestions.value.forEach { s ->
        Box(
            Modifier
                .fillMaxWidth()
                .clickableText {
                    // The suppress flag is set before the address is rewritten, and its other uses
                    // lie outside this form.
                    suppress.value = true
                    address.value = s.label
                    lat.value = s.lat
                    lng.value = s.lng
                    // Clearing the list after a pick closes the suggestion rows.
                    suggestions.value = emptyList()
                }
                .padding(horizontal = 4.dp, vertical = 10.dp),
        ) { Text("📍 ${s.label}", color = Brand.ink, fontSize = 13.sp) }
    }
    // The position counts only when both coordinates are present; for example, lat without lng
    // still shows the missing-position message.
    val positioned = lat.value != null && lng.value != null
    Text(
        if (positioned) "Posizione sulla mappa: ✓"
        else "Nessuna posizione: la tappa non comparira` sulla mappa finche` non scegli un suggerimento.",
        color = if (lat.value != null) Brand.green else Brand.subtle,
        fontSize = 12.sp, modifier = Modifier.padding(vertical = 4.dp),
    )

    // Arrivo / Partenza previsti: data + ora, COMPILABILI.
    DateTimeField("Arrivo previsto", arrival.value, { arrival.value = it })
    DateTimeField("Partenza prevista", departure.value, { departure.value = it })

    // Non-digit characters are removed as they are typed, so "12a5" becomes "125". At save, an
    // empty string or a number too large for Int turns into null through toIntOrNull.
    FormTextField(
        "Sosta minima (minuti)", minStop.value,
        { minStop.value = it.filter { c -> c.isDigit() } },
        numeric = true,
    )

    // Rimorchio: scegli dall'elenco.
    TrailerComboField("Rimorchio", trailerPlate.value, trailerOptions) { trailerPlate.value = it }

    // Nota per l'autista.
    FormTextField("Nota per l'autista", notes.value, { notes.value = it }, singleLine = false)

    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        TextButton(onClick = onDismiss) { Text("Annulla") }
        Spacer(Modifier.width(8.dp))
        // Only the name is required. A name made only of spaces counts as blank, so the button
        // stays disabled.
        val canSave = label.value.isNotBlank()
        // When editing, copy keeps every field of the existing waypoint that is not listed here; a
        // new waypoint starts from the DraftWaypoint() defaults. Text fields are trimmed first,
        // and a blank address, trailer plate or note is saved as null, so "  " becomes null.
        // Arrival and departure are passed on unchanged, with no check that departure comes after
        // arrival.
        Button(
            enabled = canSave,
            onClick = {
                onSave(
                    (existing ?: DraftWaypoint()).copy(
                        waypointType = type.value,
                        label = label.value.trim(),
                        address = address.value.trim().ifBlank { null },
                        lat = lat.value,
                        lng = lng.value,
                        plannedArrival = arrival.value,
                        plannedDeparture = departure.value,
                        minStopMinutes = minStop.value.toIntOrNull(),
                        trailerPlate = trailerPlate.value.trim().ifBlank { null },
                        notes = notes.value.trim().ifBlank { null },
                    )
                )
            },
        ) { Text("Salva tappa") }
    }
}
