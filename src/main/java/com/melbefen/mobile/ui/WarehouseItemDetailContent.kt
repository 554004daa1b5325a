/*
 * Builds the body of a warehouse item detail view: a header row pairs the item name and optional
 * code with the quantity, then a divider precedes labelled rows. The caller passes the owner text
 * and unit suffix ready to show, plus a categories State read during composition, so a changed
 * category list redraws the category row. Optional fields are left out rather than shown empty.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbefen.mobile.data.WarehouseCategoryDto
import com.melbefen.mobile.data.WarehouseItemDto
import com.melbefen.mobile.ui.theme.Brand

@Composable
internal fun WarehouseItemDetailContent(
    item: WarehouseItemDto,
    ownerValue: String,
    unitSuffix: String,
    categories: State<List<WarehouseCategoryDto>>
) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Quantita in evidenza con pillola se sotto scorta.
                    Row(verticalAlignment = Alignment.Top) {
                        // weight(1f) gives the name column all leftover width, which keeps the
                        // quantity column pushed to the right edge.
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                            // A blank name falls back to a generic label instead of an empty
                            // heading.
                            Text(item.name.ifBlank { "Articolo" },
                                color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            // The code is trimmed before the emptiness check, so "  " becomes ""
                            // and then null, and no code line appears.
                            val sku = item.sku?.trim()?.takeIf { it.isNotEmpty() }
                            if (sku != null) Text("Cod. $sku", color = Brand.subtle, fontSize = 12.sp)
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                            // The suffix is appended to whQty's output unchanged, so any
                            // separating space must come from the caller.
                            Text(
                                whQty(item.quantity) + unitSuffix,
                                color = if (item.isLow) Brand.red else Brand.ink,
                                fontSize = 20.sp, fontWeight = FontWeight.Black
                            )
                            if (item.isLow) StatusPill("Sotto scorta", Brand.red)
                        }
                    }
                    HorizontalDivider(color = Brand.line)
                    // When no category's id equals categoryId, the row is omitted rather than
                    // shown blank.
                    categories.value.firstOrNull { it.id == item.categoryId }?.name?.let {
                        DetailRow("Categoria", it)
                    }
                    DetailRow("Tipo", whKindLabel(item.kind))
                    // Minimum stock is shown only when it is not null, so a value of zero still
                    // gets a row.
                    item.minQuantity?.let { DetailRow("Scorta minima", whQty(it) + unitSuffix) }
                    DetailRow("Proprietà", ownerValue)
                    // Description and notes follow the same trim-then-hide rule as the code.
                    item.description?.trim()?.takeIf { it.isNotEmpty() }?.let { DetailRow("Descrizione", it) }
                    item.notes?.trim()?.takeIf { it.isNotEmpty() }?.let { DetailRow("Note", it) }
                }
}
