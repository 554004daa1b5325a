/*
 * Renders a tappable card showing the chosen counterparty, or placeholder prompts when none is
 * chosen, and opens the picker by setting the shared pickerOpen flag to true. The caller owns both
 * pickerOpen and selected; this class only ever writes true, never false.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.ui.theme.Brand

/**
 * selected is a fixed constructor value, so a new choice appears only when the caller builds a new
 * instance with it.
 */
internal class CounterpartyItem(
  private val pickerOpen: MutableState<Boolean>,
  private val selected: PalCounterparty?,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // remember with no keys keeps the first click lambda across recompositions, and that lambda
    // captures the pickerOpen of the first composition.
    AppCard(
      onClick = remember { { pickerOpen.value = true } },
      content = {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // An outlined grey icon means nothing is selected, and a filled navy icon means a
          // counterparty is set; the icon is decorative, so contentDescription is null.
          Icon(
            imageVector = if (selected == null) Icons.Outlined.AccountCircle else Icons.Filled.AccountCircle,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = if (selected == null) Brand.subtle else Brand.navy,
          )
          // weight(1f) gives this column all the width left after the two fixed-size icons, which
          // pushes the chevron to the end.
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
          ) {
            // The name is capped at one line; with no selection the placeholder is shown in the
            // subtle colour.
            Text(
              text = selected?.name ?: "Seleziona controparte",
              color = if (selected == null) Brand.subtle else Brand.ink,
              fontSize = 17.sp,
              fontWeight = FontWeight.SemiBold,
              maxLines = 1,
            )
            Text(
              text = selected?.typeLabel ?: "Cliente o fornitore",
              color = Brand.subtle,
              fontSize = 12.sp,
            )
          }
          Icon(
            imageVector = Icons.Filled.UnfoldMore,
            contentDescription = null,
            tint = Brand.subtle,
            modifier = Modifier.size(18.dp),
          )
        }
      },
    )
  }
}
