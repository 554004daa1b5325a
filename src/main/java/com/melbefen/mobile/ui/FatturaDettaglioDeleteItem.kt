/*
 * Draws a full-width delete row meant as an item in a lazy list, with two MutableState flags
 * shared with the screen that owns them. Tapping the row only sets confirmDelete to true, so the
 * deletion itself must be started by whatever code watches that flag. Reading busy.value here
 * makes the row recompose when busy changes.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

/** "Elimina documento": rounded, light red background, centered row, red. */
internal class FatturaDettaglioDeleteItem(
    private val busy: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    /**
     * The tap handler is wrapped in remember, so clickableText receives the same lambda instance
     * on every recomposition.
     */
    @Composable
    fun LazyItemScope.Content() = Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Brand.red.copy(alpha = 0.08f))
            .clickableText(!busy.value, remember { { confirmDelete.value = true } })
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the icon as decorative, leaving the text beside it as
        // the only label.
        Icon(Icons.Filled.Delete, null, modifier = Modifier.size(18.dp), tint = Brand.red)
        Spacer(Modifier.width(8.dp))
        Text("Elimina documento", color = Brand.red,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
