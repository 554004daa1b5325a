/*
 * Draws one client entry: the name in bold on a single line, an optional second line that joins
 * the VAT number and phone, and a trailing chevron.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.ui.theme.Brand

/**
 * There is no click handler here; the client list wraps each row in a clickable AppCard.
 */
@Composable
internal fun ClientRow(dto: ClientDto) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the leftover width, so long names ellipsize and the
        // arrow stays at the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The name is limited to one ellipsized line so every row keeps the same layout.
            Text(
                dto.name,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = Brand.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Null or blank parts are dropped, e.g. VAT "123" and phone "555" give "P.IVA 123 ·
            // 555"; with only a phone, just "555".
            val sub = listOfNotNull(
                dto.vatNumber?.takeIf { it.isNotBlank() }?.let { "P.IVA $it" },
                dto.phone?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            // When both parts are missing the second line is omitted.
            if (sub.isNotBlank()) Text(
                sub,
                fontSize = 12.sp,
                color = Brand.subtle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With a null content description, accessibility services do not announce the chevron.
        Icon(Icons.AutoMirrored.Filled.NavigateNext, null, Modifier.size(18.dp), tint = Brand.subtle)
    }
}
