/*
 * Renders the header row of a tank list inside a lazy list item: a bold title and, only when the
 * user can write, a menu whose two callbacks set the shared creation and refuel flags to true.
 * Callers watching those states react to the change.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

internal class CisterneHeaderItem(
    private val canWrite: Boolean,
    private val hasVehicles: Boolean,
    private val creatingTank: MutableState<Boolean>,
    private val refueling: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the title fill the remaining width, so the menu sits at the row's
            // end.
            Text(
                "Cisterne",
                Modifier.weight(1f),
                color = Brand.ink,
                fontWeight = FontWeight.SemiBold,
                fontSize = 17.sp,
            )
            if (canWrite) FuelNewMenu(
                hasVehicles = hasVehicles,
                onAddTank = { creatingTank.value = true },
                onRefuel = { refueling.value = true },
            )
        }
    }
}
