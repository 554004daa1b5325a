/*
 * Draws a signatures panel whose content comes entirely from MutableState values that the caller
 * owns and passes in. items decides whether the panel shows a loading line, an empty notice or the
 * request rows, and msg adds a red text at the bottom. Taps never change data directly. The send
 * action only sets formOpen, the cancel action only stores a request in cancelTarget, and the
 * three download actions launch coroutines in the caller's scope and hand them msg. Composition
 * reads items.value and msg.value, so writing either state from elsewhere recomposes the panel
 * with the new content.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.SignatureRequestDto
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the signatures panel: header with the send action, the request list and the error message.
internal class SignaturesPanelBody(
    private val canWrite: Boolean,
    private val formOpen: MutableState<Boolean>,
    private val items: MutableState<List<SignatureRequestDto>?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val vm: AppViewModel,
    private val msg: MutableState<String?>,
    private val cancelTarget: MutableState<SignatureRequestDto?>,
) {
    /**
     * Because invoke is an operator, an instance is called like a composable function, for example
     * panelBody(). It reads the shared states again on every recomposition.
     */
    @Composable
    operator fun invoke() {
        // Puts 10 dp between the header row, the divider, the list area and the message. When msg
        // is null no message child is emitted, so there is no trailing gap.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                            content = { SectionHeader("Firme") },
                        )
                        if (canWrite) {
                            // The action appears only when canWrite is true. The weighted Box
                            // takes the remaining width, which pushes this action to the end of
                            // the row. Without write access the title alone fills the row.
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickableText(
                                        onClick = fun() {
                                            // This only raises the flag for the owner of formOpen.
                                            // Nothing in this panel sets it back to false.
                                            formOpen.value = true
                                        },
                                    )
                                    .padding(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                content = {
                                    Icon(
                                        imageVector = Icons.Filled.HistoryEdu,
                                        contentDescription = null,
                                        modifier = Modifier.size(15.dp),
                                        tint = Brand.navy,
                                    )
                                    Text(
                                        text = "Invia in firma",
                                        color = Brand.navy,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                },
                            )
                        }
                    },
                )
                HorizontalDivider(color = Brand.line)
                val list = items.value
                if (list == null) {
                    // A null list means the items are not loaded yet, which is different from an
                    // empty list. Passing null shows this line, while passing emptyList shows the
                    // notice below.
                    Text(
                        text = "Carico\u2026",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        color = Brand.subtle,
                        fontSize = 13.sp,
                    )
                } else if (list.isEmpty()) {
                    // This notice is shown only for a loaded list with zero requests.
                    Text(
                        text = "Nessuna richiesta di firma.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        color = Brand.subtle,
                        fontSize = 13.sp,
                    )
                } else {
                    // Rows are stacked with no spacing between them. Only the dividers added in
                    // the loop separate them.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = {
                            list.forEachIndexed { index, req ->
                                SignatureRow(
                                    request = req,
                                    canWrite = canWrite,
                                    onDocument = fun() {
                                        // A request without an attachment id has no document to open,
                                        // so the tap returns without launching anything or
                                        // touching msg.
                                        val aid = req.attachmentId
                                        if (aid == null) return
                                        // The download runs in the caller's scope, outside
                                        // composition. It gets the same msg state that is shown at
                                        // the bottom of this panel.
                                        scope.launch {
                                            // The checked local aid is passed instead of reading
                                            // req.attachmentId again, so the value used is the one
                                            // already proven non-null above.
                                            downloadSignatureAttachment(
                                                context,
                                                vm,
                                                aid,
                                                req,
                                                msg,
                                            )
                                        }
                                    },
                                    onEvidence = fun() {
                                        scope.launch {
                                            // Unlike the document action, nothing about req is
                                            // checked here before the launch. Each tap starts a
                                            // new coroutine, so repeated taps start repeated
                                            // downloads.
                                            downloadSignatureEvidence(context, vm, req, msg)
                                        }
                                    },
                                    onSignedDocument = fun() {
                                        // Like the evidence, the signed document depends only on the request
                                        // itself.
                                        scope.launch {
                                            downloadSignatureSignedDoc(context, vm, req, msg)
                                        }
                                    },
                                    onCancel = fun() {
                                        // Only the chosen request is recorded here. Nothing in
                                        // this panel calls the view model to cancel it, so acting
                                        // on cancelTarget is left to whoever observes that state.
                                        cancelTarget.value = req
                                    },
                                )
                                // A divider is drawn only between rows. For example, with three
                                // requests the rows at indices 0 and 1 get a divider, but index 2
                                // equals lastIndex and does not.
                                if (index != list.lastIndex) {
                                    HorizontalDivider(color = Brand.line)
                                }
                            }
                        },
                    )
                }
                val message = msg.value
                if (message != null) {
                    // Any non-null msg is shown, including one written by the download coroutines
                    // above. This panel never clears it, so the text stays until something sets
                    // msg back to null.
                    Text(
                        text = message,
                        color = Brand.red,
                        fontSize = 12.sp,
                    )
                }
            },
        )
    }
}
