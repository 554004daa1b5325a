/*
 * Renders one row of a lazy mandate list: looks up the vendor and client names by id, then hands
 * them with a click callback to MandateCard.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melbefen.mobile.data.MandateDto

internal class MandateItemContent(
    private val items: List<MandateDto>,
    private val vendorName: Map<String, String>,
    private val onOpen: (MandateDto) -> Unit,
    private val clientName: Map<String, String>
) {
    @Composable
    operator fun LazyItemScope.invoke(it: Int) {
        val dto = items[it]
        // An unmapped vendor id shows a dash.
        val vendor = vendorName[dto.vendorId] ?: "—"
        // Stays null when clientId is null or has no mapped name.
        val client = dto.clientId?.let { id -> clientName[id] }

        // callback stabile
        val onClick = remember(onOpen, dto) { { onOpen(dto) } }

        MandateCard(dto, vendor, client, onClick)
    }
}
