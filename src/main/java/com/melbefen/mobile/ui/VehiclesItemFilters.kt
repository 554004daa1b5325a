/*
 * Builds a horizontally scrollable row of two dropdown filter chips, one for vehicle type and one
 * for status, for use as a lazy list item. Each chip shows the label of the current choice or a
 * placeholder. Picking a menu entry writes that value, or null for "all", straight into the
 * MutableState the caller passed in, so the filter lives with the caller and not with this class.
 * The option lists also come from the caller, and each chip keeps its own menu-open flag.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VehiclesItemFilters(
    private val typeFilter: MutableState<String?>,
    private val typesInVehicles: List<String>,
    private val statusFilter: MutableState<String?>,
    private val statusesInList: List<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box {
                        // The flag is remembered inside each Box, so the two menus open and close
                        // on their own.
                        var open by remember { mutableStateOf(false) }
                        // With no type chosen, the chip shows the placeholder and is not selected.
                        // Otherwise it shows the type's label and is marked selected.
                        VehMenuChip(typeFilter.value?.let { vehicleTypeLabel(it) } ?: "Tipologia", selected = typeFilter.value != null, icon = Icons.Filled.Inventory2, onClick = { open = true })
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                            // Null means no type filter. Every entry also closes the menu after
                            // writing its value.
                            DropdownMenuItem(text = { Text("Tutte le tipologie") }, onClick = { typeFilter.value = null; open = false })
                            typesInVehicles.forEach { t ->
                                DropdownMenuItem(text = { Text(vehicleTypeLabel(t)) }, onClick = { typeFilter.value = t; open = false })
                            }
                        }
                    }
                    Box {
                        var open by remember { mutableStateOf(false) }
                        // A status missing from VEHICLE_STATUS_LABEL is shown as its raw value,
                        // both on the chip and in the menu entries below.
                        VehMenuChip(statusFilter.value?.let { VEHICLE_STATUS_LABEL[it] ?: it } ?: "Stato", selected = statusFilter.value != null, icon = Icons.Filled.Circle, onClick = { open = true })
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                            DropdownMenuItem(text = { Text("Tutti gli stati") }, onClick = { statusFilter.value = null; open = false })
                            statusesInList.forEach { s ->
                                DropdownMenuItem(text = { Text(VEHICLE_STATUS_LABEL[s] ?: s) }, onClick = { statusFilter.value = s; open = false })
                            }
                        }
                    }
                }
    }
}
