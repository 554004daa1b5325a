/*
 * Draws one vendor list row: a weighted text column beside a trailing chevron. The column shows
 * the label with an optional star, then a metadata line built from the vendor type and VAT number.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.ui.theme.Brand

internal class VendorRowContent(
    private val vendor: VendorDto,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The weight on the label lets it shrink and ellipsize while leaving room for
                    // the star.
                    Text(vendor.displayLabel, color = Brand.ink, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // Preferito senza emoji (★ oro = gold palette).
                    if (vendor.isPreferred == true) {
                        // Comparing with true treats a null isPreferred as not preferred.
                        Icon(Icons.Filled.Star, contentDescription = null, tint = Brand.gold, modifier = Modifier.size(12.dp))
                    }
                }
                // A blank vendor type counts as absent, so no label lookup happens.
                val typeRaw = vendor.vendorType?.takeIf { it.isNotBlank() }
                // Present parts are joined with a middle dot: a type plus VAT 123 gives the type
                // label, then " · P.IVA 123"; VAT alone gives just "P.IVA 123".
                val meta = listOfNotNull(
                    typeRaw?.let { vendorTypeLabel(it) },
                    vendor.vatNumber?.takeIf { it.isNotBlank() }?.let { "P.IVA $it" },
                ).joinToString(" · ")
                // With neither part present, meta is empty and the second line is skipped.
                if (meta.isNotBlank()) Text(meta, color = Brand.subtle, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Null content descriptions mark both icons as decorative for accessibility services.
            Icon(Icons.AutoMirrored.Filled.NavigateNext, contentDescription = null, tint = Brand.subtle, modifier = Modifier.size(18.dp))
        }
    }
}
