/*
 * Draws a lazy-list row with a search field and, only when canCreate is true, a button that starts
 * client creation. All state lives in the two MutableState objects passed in by the caller: typing
 * writes into query, and the button sets creating to true.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ClientsScreenCreateItem(
    private val canCreate: Boolean,
    private val creating: MutableState<Boolean>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Barra cerca + bottone "+ Cliente".
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // weight(1f) gives the field all the width left after the optional spacer and button,
            // so when canCreate is false it fills the whole row.
            Box(Modifier.weight(1f)) {
                // Each keystroke replaces query.value, which recomposes every reader of that
                // state.
                SearchField(query.value, { query.value = it }, "Cerca cliente, P.IVA\u2026", false)
            }
            if (canCreate) {
                Spacer(Modifier.width(8.dp))
                // The click only sets creating to true; nothing in this item sets it back to
                // false.
                AnagNewButton(label = "Cliente",
                    onClick = { creating.value = true })
            }
        }
    }
}
