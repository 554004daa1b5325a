/*
 * Renders the body of a sheet for creating a signature request. It shows a kind selector, month
 * and year pickers in payslip mode, a document chooser that follows the archive list's loading,
 * empty or loaded state, and an upload button. Every selection is written straight back into
 * MutableState holders owned by the caller, which reads them when submitting. The button only
 * launches the picker it is given, so the caller handles the returned Uri and sets uploading.
 */
package com.melbefen.mobile.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.AttachmentDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate

/**
 * asPayslip arrives separately from kindState, so the caller decides which chosen kind switches on
 * the payslip fields.
 */
@Composable
internal fun NewSignatureRequestSheetContent(
    kindState: MutableState<String>,
    asPayslip: Boolean,
    attachmentIdState: MutableState<String>,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    monthState: MutableState<Int>,
    yearState: MutableState<Int>,
    now: LocalDate,
    docsLoading: Boolean,
    docsList: List<AttachmentDto>,
    uploading: Boolean,
) {
    // Delegating with by lets the SelectField callbacks assign plain values while the writes land
    // in the caller's state and trigger recomposition.
    var kind by kindState
    var attachmentId by attachmentIdState
    var month by monthState
    var year by yearState

    SelectField("Tipo", SIGNATURE_KIND_OPTIONS, kind) { kind = it }

    if (asPayslip) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // Pairs are value to label, where the value is the one-based month as text and the
                // label is MESI at month minus one; for example, 3 pairs with MESI[2]. The
                // callback's toInt always parses, since every value here is a digit string.
                val monthOptions = (1..12).map { it.toString() to MESI[it - 1] }
                SelectField("Mese", monthOptions, month.toString()) { month = it.toInt() }
            }
            Box(modifier = Modifier.weight(1f)) {
                // Offsets 0 to 7 give eight years counting back from now.year, so a current year Y
                // lists Y down to Y minus 7.
                val yearOptions = (0..7).map { d ->
                    (now.year - d).toString() to (now.year - d).toString()
                }
                SelectField("Anno", yearOptions, year.toString()) { year = it.toInt() }
            }
        }
        Text(
            text = "La busta paga verrà archiviata nella sezione del dipendente.",
            color = Brand.subtle,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }

    when {
        // Loading is checked before emptiness, so a list still being fetched shows the spinner
        // rather than the no-documents message.
        docsLoading -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(vertical = 8.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = Brand.navy,
            )
            Text("Carico…", color = Brand.subtle, fontSize = 13.sp)
        }
        docsList.isEmpty() -> Text(
            "Nessun documento in archivio: caricane uno.",
            color = Brand.subtle,
            fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        else -> {
            // Attachments without a file name still appear under a generic label; the id is what
            // is stored in attachmentId.
            val attOptions = docsList.map { it.id to (it.fileName ?: "Documento") }
            SelectField("Documento", attOptions, attachmentId) { attachmentId = it }
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Brand.navy.copy(alpha = 0.06f))
            .clickableText(!uploading) { picker.launch("*/*") }
            .padding(vertical = 11.dp),
    ) {
        // The spinner takes the icon's 16dp slot, so the label does not shift while uploading.
        if (uploading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = Brand.navy,
            )
        } else {
            Icon(
                Icons.Filled.UploadFile,
                contentDescription = null,
                tint = Brand.navy,
                modifier = Modifier.size(16.dp),
            )
        }
        Spacer(Modifier.width(8.dp))
        // The uploading text takes precedence, and only otherwise does payslip mode choose between
        // the two upload labels.
        Text(
            text = if (uploading) {
                "Carico…"
            } else if (asPayslip) {
                "Carica nuova busta paga"
            } else {
                "Carica un nuovo documento"
            },
            color = Brand.navy,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
