/*
 * Lays out the DDT search field and an optional new button in one row. Typing writes straight into
 * the shared query state, and the button sets the shared creating flag.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** "Lista DDT" header row: the inline search field plus, when writing is allowed,
 *  a "DDT" new button that switches the screen into create mode. */
internal class DdtSearchRow(
    private val canWrite: Boolean,
    private val query: MutableState<String>,
    private val creating: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the field all the width left over after the button, so the field
            // shrinks when the button is shown.
            Box(Modifier.weight(1f)) {
                SearchField(query.value, { query.value = it }, "Cerca DDT, cliente…", false)
            }
            if (canWrite) {
                Spacer(Modifier.width(8.dp))
                // This row only ever sets the flag to true and never resets it.
                AnagNewButton("DDT") { creating.value = true }
            }
        }
    }
}
