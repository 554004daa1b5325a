/*
 * Renders the management-status section of a received invoice's detail screen: a header, a row
 * with the current status label and colour, a dropdown for changing it, and a fixed hint line. All
 * state is supplied by the caller. statusMenu controls whether the dropdown is open. busy swaps
 * the chevron for a spinner and, with canWrite, decides whether the row reacts to taps. The
 * dropdown's content gets the same state objects plus reloadTick.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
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
import com.melbefen.mobile.data.ReceivedDetailDto
import com.melbefen.mobile.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope

internal class FatturaRicevutaDettaglioContent(
    private val canWrite: Boolean,
    private val busy: MutableState<Boolean>,
    private val statusMenu: MutableState<Boolean>,
    private val dto: ReceivedDetailDto,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val id: String,
    private val context: Context,
    private val reloadTick: MutableIntState
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SectionHeader("Stato gestionale")
            // Putting the row and the DropdownMenu in one Box anchors the menu to the row's
            // position.
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier.fillMaxWidth().clickableText(canWrite && !busy.value) { statusMenu.value = true },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Stato", color = Brand.subtle, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // A null managementStatus falls back to "da_verificare" for both label and
                    // colour, so the two always describe the same status.
                    Text(mgmtLabel(dto.managementStatus ?: "da_verificare"), color = mgmtColor(dto.managementStatus ?: "da_verificare"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Spinner while busy; otherwise the chevron appears only if writable, so a
                    // read-only idle row shows no trailing icon.
                    if (busy.value) {
                        CircularProgressIndicator(
                            color = Brand.navy,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(16.dp).padding(start = 4.dp)
                        )
                    } else if (canWrite) {
                        Icon(
                            imageVector = Icons.Filled.ExpandMore,
                            contentDescription = null,
                            tint = Brand.subtle,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
                DropdownMenu(
                    expanded = statusMenu.value,
                    onDismissRequest = { statusMenu.value = false }
                ) {
                    // Receives the same MutableState objects as this row, so any writes to them
                    // from the menu recompose this section.
                    FatturaStatusMenuContent(dto, scope, vm, id, context, statusMenu, busy, reloadTick)
                }
            }
            // Shown under the row whether or not the user can write.
            Text(
                "«Pagata» crea automaticamente l'uscita in cassa; «Contestata» segnala la fattura da contestare.",
                color = Brand.subtle,
                fontSize = 11.sp
            )
        }
    }
}
