/*
 * Renders the header of the cash-movement list: a search row, income, expense and net totals, a
 * type selector, a period row with the filters entry and the export menu, any export error, and a
 * banner for movements that only the period hides. Every input comes in through the constructor.
 * Mutable ones are Compose states owned by the caller, so each tap writes back into those states,
 * and the caller's recomposition re-evaluates this header. `from`, `to`, `periodLabel` and
 * `secondaryCount` are plain values fixed when the instance is built, so a new period reaches the
 * header only through a new instance. cashMatchesFilters runs twice: once with the period for the
 * totals, and once without it for the banner count.
 */
package com.melbefen.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Holds one header's snapshot values and the caller's states. It is meant to be built and then
 * invoked inside a lazy list item, in the `Header(...)(this)` style that the client list also
 * uses.
 */
internal class CashScreenHeader(
    private val typeFilter: MutableState<String>,
    private val from: LocalDate?,
    private val to: LocalDate?,
    private val canWrite: Boolean,
    private val query: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val state: State<UiState<List<CashMovementDto>>>,
    private val clientFilter: MutableState<String>,
    private val tripIndex: Map<String, TripDto>,
    private val vehicleFilter: MutableState<String>,
    private val driverFilter: MutableState<String>,
    private val periodLabel: String,
    private val showFilters: MutableState<Boolean>,
    private val secondaryCount: Int,
    private val menuOpen: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val context: Context,
    private val showDeleted: MutableState<Boolean>,
    private val exportError: MutableState<String?>,
    private val fromIso: MutableState<String>,
    private val toIso: MutableState<String>
) {
    /**
     * Every `.value` read below happens inside this composable, so a change to the query, any
     * filter, the list state, the menu, export progress or the export error recomposes the header
     * and recomputes the totals and the banner.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.weight(1f)) {
                    // The search writes straight into `query`, which both the totals and the
                    // out-of-range count read, so each keystroke changes both.
                    SearchField(value = query.value, onChange = { query.value = it }, placeholder = "Cerca descrizione, controparte…", false)
                }
                // Without write permission no creation entry point is offered.
                if (canWrite) {
                    // The button only sets `creating`; whatever opens in response belongs to the
                    // caller.
                    AnagNewButton(label = "Movimento", onClick = { creating.value = true })
                }
            }
            // Any state other than Ready (loading or error) gives an empty list. Totals then read
            // zero, and the out-of-range banner stays hidden, until data arrives.
            val all = (state.value as? UiState.Ready)?.data ?: emptyList()
            // Totals follow every active filter, including the search text and the period, so they
            // describe only the visible selection.
            val filtered = all.filter { c -> cashMatchesFilters(c = c, typeFilter = typeFilter.value, from = from, to = to, clientFilter = clientFilter.value, tripIndex = tripIndex, vehicleFilter = vehicleFilter.value, driverFilter = driverFilter.value, q = query.value) }
            // A null amount counts as 0. Only the exact types "income" and "expense" enter the
            // totals; movements with any other type pass the filters but add to neither side.
            val totalIn = filtered.filter { it.type == "income" }.sumOf { v -> v.amount ?: 0.0 }
            val totalOut = filtered.filter { it.type == "expense" }.sumOf { v -> v.amount ?: 0.0 }
            // With income 500.0 and expense 120.0, net is 380.0; it goes negative when expenses
            // exceed income.
            val net = totalIn - totalOut
            AppCard {
                // CashSummary only displays the three numbers computed above and does no filtering
                // of its own.
                CashSummary(income = totalIn, expense = totalOut, net = net)
            }
            // Changing the type writes `typeFilter`, which both filter passes read, so the banner
            // count moves with the totals.
            CashTypeSegmented(value = typeFilter.value, onChange = { typeFilter.value = it })
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
                Icon(imageVector = Icons.Filled.CalendarMonth, contentDescription = null, modifier = Modifier.size(14.dp), tint = Brand.subtle)
                Spacer(modifier = Modifier.width(6.dp))
                // The weighted, single-line, ellipsized label takes the leftover width, so a long
                // period text never pushes the filters entry or the menu off the row.
                Text(text = periodLabel, color = Brand.subtle, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                // Tapping only sets `showFilters` to true; nothing here closes the filters, which
                // is left to whoever holds that state.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier
                    .clickableText(onClick = { showFilters.value = true })
                    .padding(6.dp)) {
                    Icon(imageVector = Icons.Filled.Tune, contentDescription = null, modifier = Modifier.size(16.dp), tint = Brand.navy)
                    Text(text = "Filtri", color = Brand.navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The badge is drawn only for a positive count, so zero secondary filters show
                    // no badge.
                    if (secondaryCount > 0) {
                        // The pill is sized by padding around the digits, so a two-digit count
                        // makes it wider rather than clipped.
                        Box(modifier = Modifier
                            .clip(shape = CircleShape)
                            .background(color = Brand.navy)
                            .padding(horizontal = 6.dp, vertical = 1.dp)) {
                            Text(text = secondaryCount.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Box {
                    // Opening only flips `menuOpen`; the DropdownMenu below reads the same state
                    // to decide whether it is expanded.
                    IconButton(onClick = { menuOpen.value = true }) {
                        // The export icon reflects `exporting`, so it shows progress while the
                        // menu's export is running.
                        CashExportIcon(busy = exporting.value)
                    }
                    // The dismiss handler resets `menuOpen`, so a tap outside the menu or a back
                    // press closes it.
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        // The menu owns no state of its own. Every change to deleted-item
                        // visibility, export progress, menu visibility and export errors goes back
                        // through these callbacks into the caller's states.
                        cashMenuItems(scope = scope, model = model, context = context, showDeleted = showDeleted.value, onSetShowDeleted = { showDeleted.value = it }, exporting = exporting.value, onExportingChange = { exporting.value = it }, onMenuOpenChange = { menuOpen.value = it }, onError = { exportError.value = it })
                    }
                }
            }
            // The error stays on screen until some holder of `exportError` sets it back to null;
            // nothing in this block clears it.
            if (exportError.value != null) {
                Text(text = exportError.value!!, color = Brand.red, fontSize = 13.sp)
            }
            // Movements that match every filter except the selected period
            val outOfRange = if (from == null && to == null) 0 else all.count { c -> cashMatchesFilters(c = c, typeFilter = typeFilter.value, from = null, to = null, clientFilter = clientFilter.value, tripIndex = tripIndex, vehicleFilter = vehicleFilter.value, driverFilter = driverFilter.value, q = query.value) && !cashInDateRange(c = c, from = from, to = to) }
            // `outOfRange` is zero whenever neither bound is set, so the banner only appears with
            // an active period. It counts movements that the period alone hides, not everything
            // outside the range.
            if (outOfRange > 0) {
                // With 10 movements passing every other filter and 7 of them inside the period,
                // `outOfRange` is 3 and the banner shows the plural sentence.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape = RoundedCornerShape(12.dp))
                    .background(color = Brand.amber.copy(alpha = 0.1f))
                    .border(width = 1.dp, color = Brand.amber.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)) {
                    Icon(imageVector = Icons.Filled.EventBusy, contentDescription = null, modifier = Modifier.size(18.dp), tint = Brand.amber)
                    // A count of exactly one takes the singular sentence; every other positive
                    // count takes the plural.
                    Text(text = if (outOfRange == 1) "1 movimento \u00e8 fuori dal periodo selezionato." else "$outOfRange movimenti sono fuori dal periodo selezionato.", color = Brand.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // The period bounds are read-only values in this class, so "Mostra tutto"
                    // clears the ISO text states that the period is edited through; the banner and
                    // totals change only once `from` and `to` come back null.
                    Text(text = "Mostra tutto", color = Brand.navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickableText(onClick = {
                        fromIso.value = ""
                        toIso.value = ""
                    }))
                }
            }
        }
    }
}
