/*
 * Renders a lazy-list row with an "Anno" caption and a year chip that both reads and writes the
 * caller's MutableState, so the selected year is shared with every reader of that state.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

internal class YearFilterItem(
    private val year: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // weight(1f) gives the caption all leftover width, pushing the chip to the row's end.
            Text("Anno", color = Brand.subtle, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Each year from fatYears() becomes an option whose key and label are the same string;
            // the callback parses the chosen key back with toInt and stores it in year,
            // recomposing whatever reads it.
            FatFilterChip(
                year.value.toString(),
                Icons.Default.CalendarMonth,
                fatYears().map { it.toString() to it.toString() },
                year.value.toString(), { year.value = it.toInt() },
            )
        }
    }
}
