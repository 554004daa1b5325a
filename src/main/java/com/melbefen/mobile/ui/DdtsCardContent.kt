/*
 * Renders the body of the "DDT collegati" card: a header, an empty-state text, one row per DDT and
 * an optional button for a new DDT. Tapping a row runs openDdtAction through runAction, which
 * shares the busy and infoMessage states with the caller. The button only sets showNewDdt to true,
 * so the caller decides what opens next.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.DdtListItem
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope

/** Contenuto della card "DDT collegati" + pulsante "Nuovo DDT". */
@Composable
internal fun DdtsCardContent(
    ddts: List<DdtListItem>,
    canDdt: Boolean,
    scope: CoroutineScope,
    context: Context,
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    infoMessage: MutableState<String?>,
    showNewDdt: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("DDT collegati")
        // With an empty list, the text takes the rows' place, since the forEach below then draws
        // nothing.
        if (ddts.isEmpty()) Text("Nessun DDT per questo viaggio.", color = Brand.Subtle, fontSize = 15.sp)
        ddts.forEach { d ->
            DdtRow(d, busy.value) { runAction(scope, busy, infoMessage) { openDdtAction(context, vm, d) } }
        }
        // When canDdt is false there is no button, and showNewDdt is never set from this card.
        if (canDdt) {
            SoftNavyButton("Nuovo DDT dal viaggio", Icons.Filled.AddCircle, !busy.value) { showNewDdt.value = true }
        }
    }
}
