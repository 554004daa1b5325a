/*
 * Renders a horizontally scrolling row holding a status filter chip that opens a dropdown menu.
 * The chip and menu share the caller's statusFilter state, where null means no filter, and a
 * locally remembered open flag: clicking the chip raises the flag, dismissing the menu lowers it,
 * and FilterMenuContent receives both states.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FilterChipsItem(
    private val statusFilter: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // Remembered inside the Box so the open flag survives recomposition; it starts
                // closed.
                val statusOpen = remember { mutableStateOf(false) }
                // With statusFilter null the chip reads "Stato" and is inactive; otherwise it
                // shows rentalStatusLabel of the value and is marked active.
                RentMenuChip(
                    text = statusFilter.value?.let { rentalStatusLabel(it) } ?: "Stato",
                    active = statusFilter.value != null,
                    icon = Icons.Filled.FilterList,
                    onClick = { statusOpen.value = true },
                )
                DropdownMenu(
                    expanded = statusOpen.value,
                    onDismissRequest = { statusOpen.value = false },
                ) { FilterMenuContent(statusFilter, statusOpen) }
            }
        }
    }
}
