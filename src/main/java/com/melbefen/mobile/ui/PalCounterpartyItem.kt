/*
 * Renders one row of a counterparty list inside a lazy list. The item index picks the entry from
 * the captured list and decides which corners are rounded and whether a divider follows. Stacked
 * rows therefore read as one card, rounded only at the top of row 0 and the bottom of the last
 * row. Tapping a row hands that entry to onPick.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

// Riga dell'elenco controparti nel picker (items della LazyColumn): solo la prima e l'ultima riga
// hanno gli angoli arrotondati. Cattura `parties` e `onPick`.
internal class PalCounterpartyItem(
    private val parties: List<PalCounterparty>,
    private val onPick: (PalCounterparty) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // i must be a valid index into parties, or this throws.
        val cp = parties[i]
        val first = i == 0
        // With a single entry, first and last are both true, so all four corners get 12.dp.
        val last = i == parties.lastIndex
        val shape = RoundedCornerShape(
            topStart = if (first) 12.dp else 0.dp,
            topEnd = if (first) 12.dp else 0.dp,
            bottomStart = if (last) 12.dp else 0.dp,
            bottomEnd = if (last) 12.dp else 0.dp,
        )
        // Clipping before background keeps the card colour inside the rounded shape.
        Column(Modifier.clip(shape).background(Brand.card)) {
            Row(
                Modifier.fillMaxWidth().clickable { onPick(cp) }.padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name the width the chevron leaves free, and maxLines cuts a
                // long name to one line.
                Text(cp.name, color = Brand.ink, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ChevronRight, null, tint = Brand.subtle, modifier = Modifier.size(16.dp))
            }
            // The last row gets no divider, so the card's bottom edge has no line.
            if (!last) HorizontalDivider(modifier = Modifier.padding(start = 14.dp), color = Brand.line)
        }
    }
}
