/*
 * Renders the status section of an excise declaration by branching on the status string of `d`,
 * showing guidance text, input fields and action buttons for that status, and showing read-only
 * text for any status it doesn't recognise. Every action button calls `patchDeclaration` with the
 * same scope, `working`, `actionError`, view model, id and `reload` state, plus a target status
 * and sometimes a map of extra fields. The caller owns the `admRef` and `rejectReason` text
 * states, so typed values survive recomposition here. The shared `working` flag drives the loading
 * state of every button at once.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.AcciseDeclarationDto
import com.melbefen.mobile.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope

// Status section: offers only the transitions allowed from the declaration's current status.
@Composable
internal fun AcciseDeclarationContent(
    canWrite: Boolean,
    d: AcciseDeclarationDto,
    scope: CoroutineScope,
    vm: AppViewModel,
    declarationId: String,
    reload: MutableIntState,
    admRef: MutableState<String>,
    rejectReason: MutableState<String>,
    working: MutableState<Boolean>,
    actionError: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Stato pratica")
        // Without write permission only this notice appears, whatever the status, so no transition
        // can be triggered.
        if (!canWrite) Text("Non hai i permessi per cambiare lo stato.", color = Brand.subtle, fontSize = 12.sp)
        else when (d.status) {
            "draft" -> {
                Text("Controlla i dati, poi segna la dichiarazione come pronta per l'invio.", color = Brand.subtle, fontSize = 12.sp)
                // Moves a draft to ready_to_send with no extra fields.
                AccActionButton("Segna come pronta", filled = true, loading = working.value) { patchDeclaration(scope, working, actionError, vm, declarationId, reload, "ready_to_send") }
            }
            "ready_to_send" -> {
                Text("Inserisci il protocollo ADM ricevuto dopo l'invio, poi segna come inviata.", color = Brand.subtle, fontSize = 12.sp)
                FormTextField("Protocollo ADM", admRef.value, { admRef.value = it })
                // Enabled only once the trimmed protocol is non-blank, so "   " keeps it disabled.
                // The trimmed value is sent under `admReferenceNumber`.
                AccActionButton("Segna come inviata", filled = true, enabled = admRef.value.trim().isNotBlank(), loading = working.value) { patchDeclaration(scope, working, actionError, vm, declarationId, reload, "sent", mapOf("admReferenceNumber" to admRef.value.trim())) }
                // Returns the declaration to draft without sending the typed protocol.
                AccActionButton("Torna a bozza", filled = false, loading = working.value) { patchDeclaration(scope, working, actionError, vm, declarationId, reload, "draft") }
            }
            "sent" -> {
                Text("Aggiorna l'esito quando l'Agenzia risponde.", color = Brand.subtle, fontSize = 12.sp)
                // Only the reject button below reads this field. Accepting ignores whatever was
                // typed.
                FormTextField("Motivo del rifiuto (facoltativo)", rejectReason.value, { rejectReason.value = it })
                AccActionButton("Segna accettata", filled = true, loading = working.value) { patchDeclaration(scope, working, actionError, vm, declarationId, reload, "accepted") }
                // A blank reason falls back to "Rifiutata". For example, "  " trims to "",
                // `ifBlank` swaps it, and the map holds `rejectionReason` set to "Rifiutata".
                AccActionButton("Segna rifiutata", filled = false, loading = working.value) { patchDeclaration(scope, working, actionError, vm, declarationId, reload, "rejected", mapOf("rejectionReason" to rejectReason.value.trim().ifBlank { "Rifiutata" })) }
            }
            "accepted" -> Row(verticalAlignment = Alignment.CenterVertically) {
                // Accepted has no buttons here. The icon has no content description because the
                // text beside it carries the meaning.
                Icon(Icons.Filled.Verified, contentDescription = null, modifier = Modifier.size(18.dp), tint = Brand.green)
                Spacer(Modifier.width(8.dp))
                Text("Dichiarazione accettata dall'Agenzia.", color = Brand.green, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            "rejected" -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Cancel, contentDescription = null, modifier = Modifier.size(18.dp), tint = Brand.red)
                    Spacer(Modifier.width(8.dp))
                    Text("Dichiarazione rifiutata.", color = Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
                // Shows the reason stored on the loaded declaration, not the editable field, and
                // only when it is non-null and non-blank.
                d.rejectionReason?.takeIf { it.isNotBlank() }?.let { Text(it, color = Brand.subtle, fontSize = 12.sp) }
                // Reopening sends the declaration back to draft. Any status not matched above
                // shows only its label from `accDeclStatusLabel`, with no actions.
                AccActionButton("Riapri come bozza", filled = false, loading = working.value) { patchDeclaration(scope, working, actionError, vm, declarationId, reload, "draft") }
            }
            else -> Text(accDeclStatusLabel(d.status), color = Brand.subtle, fontSize = 15.sp)
        }
    }
}
