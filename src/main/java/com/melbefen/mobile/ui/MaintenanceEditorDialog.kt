/*
 * Shows a modal card for creating or editing a maintenance entry, with each form field held in its
 * own Compose state seeded from the existing entry or from a default. The states go to
 * MaintenanceEditorCardContent, which renders the form. It also receives onDismiss and onSave, the
 * callback that takes the finished entry as a JSON object.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.melbefen.mobile.data.MaintenanceLogDto
import com.melbefen.mobile.data.WorkshopOption
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import java.time.ZoneId

/**
 * Editor for a maintenance entry; a null existing starts a blank one. Fields are seeded from
 * existing only once, so a different existing passed in while the dialog is shown does not reset
 * them.
 */
@Composable
fun MaintenanceEditorDialog(
    existing: MaintenanceLogDto?,
    workshops: List<WorkshopOption>,
    onDismiss: () -> Unit,
    onSave: (JsonObject) -> Unit,
) {
    // Only the leading yyyy-MM-dd part of the stored dates is parsed.
    val date = remember {
        // A new entry, or a date that does not parse, starts on today's date in the Europe/Rome
        // zone rather than the device zone. Because this uses remember instead of
        // rememberSaveable, the date is not restored after the activity is recreated and is seeded
        // again from existing.
        mutableStateOf(existing?.interventionDate?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now(ZoneId.of("Europe/Rome")))
    }
    // A new entry defaults to the "tagliando" type.
    val type = rememberSaveable { mutableStateOf(existing?.interventionType ?: "tagliando") }
    val description = rememberSaveable { mutableStateOf(existing?.description ?: "") }
    // Numbers are edited as text; a null value shows an empty field.
    val mileage = rememberSaveable { mutableStateOf(existing?.mileageKm?.toString().orEmpty()) }
    // The vendor id stays null when none was chosen, and it is held apart from the free-text
    // workshopName.
    val workshopVendorId = rememberSaveable { mutableStateOf(existing?.workshopVendorId) }
    val workshopName = rememberSaveable { mutableStateOf(existing?.workshopName ?: "") }
    val cost = rememberSaveable { mutableStateOf(existing?.cost?.toString().orEmpty()) }
    val invoiceRef = rememberSaveable { mutableStateOf(existing?.invoiceRef ?: "") }
    val nextDate = remember {
        // Unlike date, a missing or unparseable next date stays null.
        mutableStateOf(existing?.nextServiceDate?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() })
    }
    val nextKm = rememberSaveable { mutableStateOf(existing?.nextServiceKm?.toString().orEmpty()) }
    val notes = rememberSaveable { mutableStateOf(existing?.notes ?: "") }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Brand.card),
        ) {
            // The card content gets the same MutableState objects, so edits made there are written
            // straight into the state held here.
            with(MaintenanceEditorCardContent(existing, type, description, mileage, workshops, workshopVendorId, workshopName, date, cost, invoiceRef, nextKm, nextDate, notes, onDismiss, onSave)) { Content() }
        }
    }
}
