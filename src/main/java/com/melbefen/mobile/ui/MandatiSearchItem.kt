/*
 * Both controls write to state the caller owns: each keystroke replaces the query text, and the
 * button sets the creating flag to true.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Header row of the mandates list: search field and, when writing is allowed, the "new" button.
internal fun MandatiSearchItem(
    canWrite: Boolean,
    query: MutableState<String>,
    creating: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the search field take all the width the spacer and button leave.
        Box(
            modifier = Modifier.weight(1.0f),
            contentAlignment = Alignment.TopStart
        ) {
            SearchField(
                value = query.value,
                onChange = { query.value = it },
                placeholder = "Cerca mandato, vettore, cliente…",
                false
            )
        }
        // Without write permission neither spacer nor button is composed, so the field spans the
        // whole row.
        if (canWrite) {
            // Keeps an 8 dp gap between the field and the button.
            Spacer(
                modifier = Modifier.width(8.dp)
            )
            // Pressing only sets creating to true; this row never clears it.
            AnagNewButton(
                label = "Mandato",
                onClick = { creating.value = true }
            )
        }
    }
}
