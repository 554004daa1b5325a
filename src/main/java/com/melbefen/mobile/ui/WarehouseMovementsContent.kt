/*
 * Draws the movements section of a warehouse item card from state holders that the caller owns and
 * passes in. The code reads loadingMov, movError and movements to choose what to show, and it
 * reads deletingMov for the rows. It writes back only to registering, reloadKey and
 * pendingDeleteMov, which signal the owner to start a registration, reload the list, or handle a
 * delete request. Only one body branch renders at a time.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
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
import com.melbefen.mobile.data.WarehouseMovementDto
import com.melbefen.mobile.ui.theme.Brand

/**
 * Sezione Movimenti della scheda oggetto magazzino: intestazione con azione
 * "Carico/scarico", indicatore di caricamento, errore riprovabile, lista vuota
 * oppure righe dei movimenti.
 */
internal class WarehouseMovementsContent(
    private val canWrite: Boolean,
    private val registering: MutableState<Boolean>,
    private val movements: MutableState<List<WarehouseMovementDto>>,
    private val loadingMov: MutableState<Boolean>,
    private val movError: MutableState<String?>,
    private val reloadKey: MutableIntState,
    private val unitSuffix: String,
    private val deletingMov: MutableState<Boolean>,
    private val pendingDeleteMov: MutableState<WarehouseMovementDto?>,
) {
    /**
     * Because each holder is read inside composition, any change to loading, error, list or
     * deleting state redraws this section.
     */
    @Composable
    fun Content() {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) { SectionHeader("Movimenti") }
                    // The "Carico/scarico" action appears only when canWrite is true. A click sets
                    // registering to true, and nothing here sets it back to false, so the owner
                    // must clear it.
                    if (canWrite) {
                        Row(
                            modifier = Modifier.clickableText { registering.value = true },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            Icon(
                                Icons.Filled.AddCircle, contentDescription = null,
                                modifier = Modifier.size(17.dp), tint = Brand.navy,
                            )
                            Text(
                                "Carico/scarico", color = Brand.navy, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                when {
                    // The branches are tested in order, so loading takes priority. For example,
                    // with loadingMov true and movError still set from an earlier failure, only
                    // the spinner shows, and any stale error or list stays hidden until loading
                    // ends.
                    loadingMov.value -> Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp), color = Brand.navy, strokeWidth = 2.dp,
                        )
                    }
                    // The error row appears only once loading is false. orEmpty is needed because
                    // movError.value is read again here, and the compiler cannot smart-cast a
                    // state property that might change between reads.
                    movError.value != null -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            Icons.Filled.Warning, contentDescription = null,
                            modifier = Modifier.size(16.dp), tint = Brand.amber,
                        )
                        Text(
                            movError.value.orEmpty(), modifier = Modifier.weight(1f),
                            color = Brand.subtle, fontSize = 13.sp,
                        )
                        // Each tap increments reloadKey, so even repeated taps produce a new
                        // value, for example 3 then 4. Whoever observes the key is responsible for
                        // reloading and for clearing movError.
                        Text(
                            "Riprova",
                            modifier = Modifier.clickableText { reloadKey.intValue++ }.padding(4.dp),
                            color = Brand.navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The empty message appears only when loading is false, no error is set, and
                    // the list has zero items.
                    movements.value.isEmpty() ->
                        Text(
                            "Nessun movimento registrato.", color = Brand.subtle, fontSize = 15.sp,
                        )
                    else -> Column {
                        // Every row receives the same deleting flag, so one delete in progress
                        // affects all rows alike. Each delete callback only stores its movement in
                        // pendingDeleteMov and leaves the actual deletion to the owner.
                        movements.value.forEach { mv ->
                            WhMovementRow(
                                mv, unitSuffix,
                                // L'eliminazione è mostrata solo a chi può registrare movimenti.
                                canDelete = canWrite, deleting = deletingMov.value,
                            ) { pendingDeleteMov.value = mv }
                        }
                    }
                }
            }
    }
}
