/*
 * Draws a full-width, red-tinted delete-trip row for a lazy list item. Tapping it only sets the
 * shared confirmDeleteTrip flag to true, so the deletion itself is left to whichever code watches
 * that flag. The busy flag, shared with the screen's other items, is read on each recomposition
 * and passed into clickableText together with the handler.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

internal class DeleteTripItem(
  private val busy: MutableState<Boolean>,
  private val confirmDeleteTrip: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) = with(scope) {
    Row(
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(Brand.red.copy(alpha = 0.08f))
        .clickableText(!busy.value) { confirmDeleteTrip.value = true }
        .padding(vertical = 12.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(16.dp), tint = Brand.red)
      Spacer(Modifier.width(8.dp))
      Text("Elimina viaggio", color = Brand.red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
  }
}
