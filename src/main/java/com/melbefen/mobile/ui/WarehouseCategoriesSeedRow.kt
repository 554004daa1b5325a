/*
 * Renders a header row with two controls: a "Consigliate" chip on the left that starts applying
 * suggested warehouse categories in a coroutine, and a "Categoria" button held at the right edge.
 * The row keeps no state of its own. It reads and writes the MutableState holders passed in by the
 * caller: seeding drives the chip's spinner and disabled state, and creating is only ever set to
 * true here.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Riga in testa alla lista: "Consigliate" (sinistra) + pulsante "Categoria" (destra).
internal class WarehouseCategoriesSeedRow(
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val seeding: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
    private val creating: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Non cliccabile mentre le categorie consigliate vengono applicate
            Row(Modifier.clip(CircleShape).background(Brand.navy.copy(alpha = 0.10f))
                .clickableText(!seeding.value) {
                    // The flag is set synchronously in the click handler, before the coroutine
                    // starts, so the chip is disabled and shows the spinner on the next
                    // recomposition and a quick second tap cannot launch a second seeding.
                    seeding.value = true
                    // The same seeding and actionMessage holders are passed along, so the launched
                    // work can update the flag and the message shown to the user.
                    scope.launch { seedWarehouseCategories(model, actionMessage, seeding) }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The spinner replaces the icon at the same 13dp size, so the chip keeps its
                // layout while seeding runs.
                if (seeding.value) CircularProgressIndicator(Modifier.size(13.dp), Brand.navy, strokeWidth = 2.dp)
                else Icon(Icons.Filled.AutoAwesome, null, Modifier.size(13.dp), tint = Brand.navy)
                Text("Consigliate", color = Brand.navy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // This weighted empty box takes all leftover width, which pushes the button to the far
            // right.
            Box(Modifier.weight(1f))
            // The tap only flips creating to true, and whatever observes that state reacts to it.
            AnagNewButton("Categoria") { creating.value = true }
        }
    }
}
