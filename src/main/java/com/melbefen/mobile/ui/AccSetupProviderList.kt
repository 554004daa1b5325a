/*
 * Renders fuel-card providers as rows, or one placeholder text when the list is empty. Each row
 * shows the name, an optional account line and an inactive pill, with dividers between rows.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.FuelCardProviderDto
import com.melbefen.mobile.ui.theme.Brand

@Composable
internal fun AccSetupProviderList(providers: List<FuelCardProviderDto>) {
    if (providers.isEmpty()) {
        Text("Nessun fornitore configurato.", color = Brand.subtle, fontSize = 15.sp)
    } else {
        providers.forEachIndexed { i, dto ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1 gives the text column all remaining width, pushing the status pill to
                // the row's right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(dto.providerName ?: "—", color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    // A null or blank account number adds no second line, so the row shows only
                    // the name.
                    dto.accountNumber?.takeIf { it.isNotBlank() }?.let { Text("Conto $it", color = Brand.subtle, fontSize = 11.sp) }
                }
                // Comparing with false means a null isActive counts as active and shows no pill.
                if (dto.isActive == false) StatusPill("Non attivo", Brand.subtle)
            }
            // Dividers go only between rows: with three providers, indices 0 and 1 get one and
            // index 2 (lastIndex) does not.
            if (i < providers.lastIndex) HorizontalDivider(color = Brand.line)
        }
    }
}
