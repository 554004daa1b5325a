/*
 * Renders a panel that lists stored payslips and documents and, when writing is allowed, lets the
 * user pick a month and year and upload a file. Every piece of state is hoisted: the caller owns
 * the MutableState holders. This code reads busy, items and message, and writes only month and
 * year. Uploading only launches the picker; handling the picked Uri and toggling busyState happen
 * in the launcher's callback. Each download row starts a coroutine in the given scope and passes
 * msgState, so a failure can be reported in the message line at the bottom.
 */
package com.melbefen.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.AttachmentDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * canWrite gates the whole upload block, so read-only users see only the list and the message. The
 * picker takes a MIME-type string and yields a nullable Uri.
 */
@Composable
internal fun PayslipsPanelContent(
    canWrite: Boolean,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    monthState: MutableState<Int>,
    yearState: MutableState<Int>,
    now: LocalDate,
    busyState: MutableState<Boolean>,
    itemsState: MutableState<List<AttachmentDto>?>,
    scope: CoroutineScope,
    context: Context,
    vm: AppViewModel,
    msgState: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionHeader("Buste paga e documenti")
                HorizontalDivider(color = Brand.line)

                // Read once per composition, so the click guard, spinner and label below all
                // agree; any write to busyState recomposes them together.
                val busy = busyState.value
                if (canWrite) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(Modifier.weight(1f)) {
                            // Options pair a key with a display label: key "3" gets MESI[2],
                            // because months are 1-based and the array index is 0-based. The
                            // chosen key is parsed back with toInt into monthState.
                            SelectField(
                                "Mese",
                                (1..12).map { it.toString() to MESI[it - 1] },
                                monthState.value.toString(),
                            ) { monthState.value = it.toInt() }
                        }
                        Box(Modifier.weight(1f)) {
                            // Eight year options, from now.year down to now.year - 7, newest
                            // first; key and label are the same string.
                            SelectField(
                                "Anno",
                                (0..7).map { (now.year - it).toString().let { y -> y to y } },
                                yearState.value.toString(),
                            ) { yearState.value = it.toInt() }
                        }
                    }
                    Row(
                        modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Brand.navy.copy(alpha = 0.06f))
                                .clickableText(!busy) { picker.launch("*/*") }.padding(vertical = 11.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // While busy, a small spinner takes the icon's place and the label
                        // switches to the loading text, so a running upload is visible.
                        if (busy) {
                            CircularProgressIndicator(
                                Modifier.size(16.dp), color = Brand.navy, strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                Icons.Filled.UploadFile, null, Modifier.size(16.dp),
                                tint = Brand.navy,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (busy) "Carico…" else "Carica busta paga",
                            color = Brand.navy,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                // null means the list has not been loaded yet, an empty list means it loaded with
                // no documents, and anything else is rendered row by row.
                val items = itemsState.value
                when {
                    items == null -> Text(
                        "Carico…", color = Brand.subtle, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    )
                    items.isEmpty() -> Text(
                        "Nessun documento in archivio.", color = Brand.subtle,
                        fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    )
                    else -> Column {
                        // A divider is drawn only between rows: with three items, dividers follow
                        // indices 0 and 1 but not the last one.
                        items.forEachIndexed { i, a ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Icon(
                                    Icons.Filled.Description, null, Modifier.size(20.dp),
                                    tint = Brand.blue,
                                )
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    // A missing file name falls back to a generic label. Long
                                    // names are cut to one line with an ellipsis.
                                    Text(
                                        a.fileName ?: "Documento", color = Brand.ink,
                                        fontSize = 15.sp, maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The period label wins, and the creation date is used only
                                    // when periodLabel returns null. listOfNotNull drops the
                                    // missing parts, so a date of "x" with no size gives just "x",
                                    // and with nothing known sub is an empty string.
                                    val sub = listOfNotNull(
                                        periodLabel(a.period)
                                            ?: a.createdAt?.let { formatDate(it) },
                                        byteSize(a.sizeBytes),
                                    ).joinToString(" · ")
                                    // sub is never null here, so this only skips the empty string,
                                    // leaving no blank subtitle line.
                                    if (!sub.isNullOrBlank()) {
                                        Text(sub, color = Brand.subtle, fontSize = 11.sp)
                                    }
                                }
                                // Every tap launches a separate coroutine, and taps are not
                                // disabled while one runs. msgState is handed to
                                // openAttachmentWithReport so it can write its outcome there.
                                IconButton(
                                    onClick = { scope.launch { openAttachmentWithReport(context, vm, a, msgState) } },
                                    modifier  = Modifier.size(36.dp),
                                ) {
                                    Icon(
                                        Icons.Filled.CloudDownload,
                                        null,
                                        Modifier.size(20.dp),
                                        tint = Brand.blue,
                                    )
                                }
                            }
                            if (i != items.lastIndex) HorizontalDivider(color = Brand.line)
                        }
                    }
                }

                // The message shows in red whenever msgState is non-null. This composable never
                // clears it, so it stays until whoever set it resets it.
                val msg = msgState.value
                if (msg != null) {
                    Text(msg, color = Brand.red, fontSize = 12.sp)
                }
    }
}
