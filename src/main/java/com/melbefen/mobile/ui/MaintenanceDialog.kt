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
    var date by remember {
        mutableStateOf(existing?.interventionDate?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now(ZoneId.of("Europe/Rome")))
    }
    var type by rememberSaveable { mutableStateOf(existing?.interventionType ?: "tagliando") }
    var description by rememberSaveable { mutableStateOf(existing?.description ?: "") }
    // Numbers are edited as text; a null value shows an empty field.
    var mileage by rememberSaveable { mutableStateOf(existing?.mileageKm?.toString().orEmpty()) }
    var workshopVendorId by rememberSaveable { mutableStateOf(existing?.workshopVendorId) }
    var workshopName by rememberSaveable { mutableStateOf(existing?.workshopName ?: "") }
    var cost by rememberSaveable { mutableStateOf(existing?.cost?.toString().orEmpty()) }
    var invoiceRef by rememberSaveable { mutableStateOf(existing?.invoiceRef ?: "") }
    var nextDate by remember {
        // Unlike date, a missing or unparseable next date stays null.
        mutableStateOf(existing?.nextServiceDate?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() })
    }
    var nextKm by rememberSaveable { mutableStateOf(existing?.nextServiceKm?.toString().orEmpty()) }
    var notes by rememberSaveable { mutableStateOf(existing?.notes ?: "") }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Brand.card),
        ) {
            MaintenanceEditorFields(
                existing = existing,
                type = type,
                onTypeChange = { type = it },
                description = description,
                onDescriptionChange = { description = it },
                mileage = mileage,
                onMileageChange = { mileage = it },
                workshops = workshops,
                workshopVendorId = workshopVendorId,
                onWorkshopVendorChange = { workshopVendorId = it },
                workshopName = workshopName,
                onWorkshopNameChange = { workshopName = it },
                nextKm = nextKm,
                onNextKmChange = { nextKm = it },
                notes = notes,
                onNotesChange = { notes = it },
                date = date,
                onDatePicked = { date = it },
                cost = cost,
                onCostChange = { cost = it },
                invoiceRef = invoiceRef,
                onInvoiceRefChange = { invoiceRef = it },
                nextDate = nextDate,
                onNextDatePicked = { nextDate = it },
                onDismiss = onDismiss,
                onSave = onSave,
            )
        }
    }
}
