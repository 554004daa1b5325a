/*
 * Adds one item to a lazy list: a card showing a trip's subcontracting details. The carrier is
 * looked up in the vendor list by the trip's subcontractor vendor id. The agreed cost and the
 * invoice reference appear only when the trip has them.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.dp

import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.itemsOrEmpty
import com.melbefen.mobile.ui.theme.Brand

internal fun LazyListScope.subcontractorCarrierItem(
    vendorsList: UiState<List<VendorDto>>,
    trip: TripDto,
) {
    item {
        // If no vendor id matches, carrier is null and the carrier row shows "—".
        val carrier = vendorsList.itemsOrEmpty().find { it.id == trip.subcontractorVendorId }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("Subvezione")
                Column {
                    DetailRow("Sub-vettore", carrier?.displayLabel ?: "—")
                    trip.subcontractorCost?.let { DetailRow("Costo concordato", formatEuro(it), Brand.Red) }
                    // The invoice row is skipped when the reference is null or blank, so an empty
                    // string never shows as a row.
                    trip.subcontractorInvoiceRef?.takeIf { it.isNotBlank() }?.let { DetailRow("Rif. fattura", it) }
                }
            }
        }
    }
}
