/*
 * Renders a card summarising a vehicle's cash entries: income and outgoing totals, their balance,
 * and a row for each of the first twenty entries. The totals come from the whole list on each
 * composition, so they include entries not listed.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melbefen.mobile.data.VehicleCashDto
import com.melbefen.mobile.ui.theme.Brand

internal class VehicleCashItemContent(private val cash: List<VehicleCashDto>) {
    @Composable
    fun Content(item: LazyItemScope) {
        // Null amounts count as zero, and an empty list gives 0.0 for both totals.
        val entrate = cash.filter { it.type == "income" }.fold(0.0) { sum, cashItem -> sum + (cashItem.amount ?: 0.0) }
        // Any type other than exactly "income", null included, counts as outgoing, so each entry
        // falls in exactly one total.
        val uscite = cash.filter { it.type != "income" }.fold(0.0) { sum, cashItem -> sum + (cashItem.amount ?: 0.0) }
        AppCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("Cassa del mezzo")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BundleStat("Entrate", formatEuro(entrate), Brand.Green, modifier = Modifier.weight(1f))
                    Box(Modifier.width(1.dp).height(38.dp).background(Brand.Line))
                    BundleStat("Uscite", formatEuro(uscite), Brand.Red, modifier = Modifier.weight(1f))
                    Box(Modifier.width(1.dp).height(38.dp).background(Brand.Line))
                    // Income 150.0 and outgoings 40.0 give 110.0, and the balance goes negative
                    // when outgoings are larger.
                    BundleStat("Saldo", formatEuro(entrate - uscite), Brand.Ink, modifier = Modifier.weight(1f))
                }
                cash.take(20).forEach { CashRow(it) }
            }
        }
    }
}
