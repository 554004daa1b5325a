/*
 * Renders the "Azioni" block of a mandate's detail screen as two tappable rows: one that asks for
 * confirmation before sending the mandate for signature, and one that flips its signed status. The
 * class holds no state of its own. The sending flag, the message and error texts and the
 * confirmation flag are MutableState objects owned by the caller, so Compose recomposes this
 * content when the caller changes them. The send row never starts a send itself; it only raises
 * confirmSend.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.MandateDto
import com.melbefen.mobile.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// =====================================================================
// Sezione "Azioni": Invia per firma + toggle Firmato/Da firmare.
// =====================================================================

class MandateDetailActions(
    private val dto: MandateDto,
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val sending: MutableState<Boolean>,
    private val actionMessage: MutableState<String>,
    private val actionError: MutableState<String>,
    private val confirmSend: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader("Azioni")

            Row(
                modifier = Modifier.fillMaxWidth().clickableText(enabled = !sending.value) {
                    // Clearing both the message and the error before raising the confirmation
                    // keeps the result of an earlier action from showing next to the new request.
                    actionMessage.value = ""
                    actionError.value = ""
                    confirmSend.value = true
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One flag drives both the icon and the label, so the spinner and "Invio in
                // corso…" appear together and revert together.
                if (sending.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Brand.navy,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Brand.navy,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    if (sending.value) "Invio in corso…" else "Invia per firma",
                    color = Brand.navy,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            HorizontalDivider(color = Brand.line)

            // Colour follows the current status: a signed mandate shows the undo action in the
            // subtle tone, and an unsigned one shows the confirm action in green.
            val signedColor = if (dto.signed) Brand.subtle else Brand.green
            Row(
                modifier = Modifier.fillMaxWidth().clickableText {
                    // The save runs in the caller's coroutine scope rather than during
                    // composition. It receives actionError, the same text the send row clears, so
                    // it can report into it.
                    scope.launch { saveMandateSigned(model, dto, actionError) }
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon and label both read dto.signed when composed, so each offers the move to
                // the opposite status.
                Icon(
                    if (dto.signed) Icons.Filled.Cancel else Icons.Filled.Verified,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = signedColor,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (dto.signed) "Segna come da firmare" else "Segna come firmato",
                    color = signedColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
