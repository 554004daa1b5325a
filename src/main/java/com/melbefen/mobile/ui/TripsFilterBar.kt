/*
 * Builds the trips filter bar as three stacked parts. The first is the driver chips, the second a
 * scrolling row of date, client, execution and carrier dropdown chips, and the third a scrolling
 * row of status chips under a fading right edge. Every chip derives its label and selected look
 * from its filter state and writes straight back to that state on click, so changes reach the
 * caller without callbacks. Each dropdown keeps its own open flag and closes itself after a
 * choice. The date chip opens the platform DatePickerDialog and writes only selectedDateIso, while
 * selectedDate is only read as given.
 */
package com.melbefen.mobile.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AltRoute
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DisplayPrefsResponse
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.VendorDto
import com.melbefen.mobile.ui.theme.Brand
import java.time.LocalDate

/**
 * Filter bar for the trips list. Each filter lives in caller-owned state, and null means no
 * filter. Execution is the exception: it uses the string "tutti" for no filter. The date is
 * written back to selectedDateIso as an ISO string. The dialog's months are 0-based, hence the -1
 * and +1 conversions, so month index 2 becomes March.
 */
@Composable
fun LazyItemScope.TripsFilterBar(
  driverFilter: MutableState<String?>,
  driverById: Map<String, DriverDto>,
  driverList: List<DriverDto>,
  selectedDate: LocalDate?,
  selectedDateIso: MutableState<String?>,
  context: Context,
  carriersInTrips: List<VendorDto>,
  clientFilter: MutableState<String?>,
  clientName: Map<String, String>,
  clientsInTrips: List<ClientDto>,
  executionFilter: MutableState<String>,
  carrierFilter: MutableState<String?>,
  vendorList: List<VendorDto>,
  statusChip: MutableState<String?>,
  prefs: State<DisplayPrefsResponse>
) {
  // The driver row is the only one without horizontal scroll. The dropdown row and the status row
  // each scroll on their own.
  Column(
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start
  ) {

    // ================= DRIVER ROW =================
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // It is selected exactly when the driver chip beside it is not, because both test the same
      // driverFilter value, so one of the two always looks selected.
      CapsuleChip(
        label = "Tutti",
        selected = driverFilter.value == null,
        onClick = { driverFilter.value = null }
      )

      // AUTISTA
      Box {
        // Menu open state is local to this chip and resets when the chip leaves composition.
        val driverMenu = remember { mutableStateOf(false) }
        // An id missing from driverById falls back to the generic "Autista" label, yet the chip
        // still shows as selected.
        val driverName = driverFilter.value?.let { driverById[it]?.fullName } ?: "Autista"
        // A click only opens the menu. The filter itself changes only through a menu item.
        CapsuleChip(
          label = driverName,
          selected = driverFilter.value != null,
          showArrow = true,
          onClick = { driverMenu.value = true }
        )
        // It stays in composition while closed, and DropdownMenu shows its items only while
        // expanded is true.
        DropdownMenu(expanded = driverMenu.value, onDismissRequest = { driverMenu.value = false }) {
          // Entries come from driverList while the chip label is looked up in driverById, so both
          // must hold the same ids for a chosen driver to appear by name. A blank fullName shows
          // as "(no name)".
          driverList.forEach { d ->
            DropdownMenuItem(text = { Text(d.fullName.ifBlank { "(no name)" }) }, onClick = { driverFilter.value = d.id; driverMenu.value = false })
          }
          // Same effect as the "Tutti" chip: clears the driver filter.
          DropdownMenuItem(text = { Text("Rimuovi filtro") }, onClick = { driverFilter.value = null; driverMenu.value = false })
        }
      }
    }

    // ================= CAPSULE DROPDOWNS ROW =================
    Row(
      modifier = Modifier
        .horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {

      // DATA
      CapsuleChip(
        label = selectedDate?.format(chipDate) ?: "Data",
        selected = selectedDate != null,
        icon = Icons.Filled.CalendarMonth,
        onClear = if (selectedDate != null) {
          { selectedDateIso.value = null }
        } else null,
        onClick = {
          val base = selectedDate ?: LocalDate.now()
          DatePickerDialog(
            context,
            { _, year, month, dom -> selectedDateIso.value = LocalDate.of(year, month + 1, dom).toString() },
            base.year,
            base.monthValue - 1,
            base.dayOfMonth
          ).show()
        }
      )

// CLIENTE (dropdown a pillola)
      Box {
        // Each menu's open flag is remembered inside its own Box, so the menus open and close
        // independently of each other.
        val clientMenu = remember { mutableStateOf(false) }
        // A client id missing from clientName falls back to "Cliente".
        val clientLabel = clientFilter.value?.let { cid -> clientName[cid] } ?: "Cliente"
        // Entries come from clientsInTrips but the label comes from clientName. A selected client
        // stays highlighted even after it drops out of the entries, because selected tests only
        // clientFilter.
        CapsuleChip(
          label = clientLabel,
          selected = clientFilter.value != null,
          icon = Icons.Filled.Business,
          showArrow = true,
          onClick = { clientMenu.value = true }
        )
        DropdownMenu(expanded = clientMenu.value, onDismissRequest = { clientMenu.value = false }) {
          // c.name is shown as given, with no fallback for a blank name, unlike the driver menu.
          clientsInTrips.forEach { c ->
            DropdownMenuItem(text = { Text(c.name) }, onClick = { clientFilter.value = c.id; clientMenu.value = false })
          }
          DropdownMenuItem(text = { Text("Rimuovi filtro") }, onClick = { clientFilter.value = null; clientMenu.value = false })
        }
      }

      // ESECUZIONE (dropdown a pillola)
      Box {
        val executionMenu = remember { mutableStateOf(false) }
        // Only "proprio" and "subvezione" get their own label. Any other non-"tutti" value shows
        // "Esecuzione" but is still highlighted.
        val executionLabel = when (executionFilter.value) { "proprio" -> "Proprio"; "subvezione" -> "Subvezione"; else -> "Esecuzione" }
        // Any value other than the exact string "tutti" highlights the chip, so an empty or
        // differently cased value counts as an active filter.
        CapsuleChip(
          label = executionLabel,
          selected = executionFilter.value != "tutti",
          icon = Icons.AutoMirrored.Filled.AltRoute,
          showArrow = true,
          onClick = { executionMenu.value = true }
        )
        // This menu has no "Rimuovi filtro" item, so choosing "Tutti" is the only way to clear the
        // execution filter here.
        DropdownMenu(expanded = executionMenu.value, onDismissRequest = { executionMenu.value = false }) {
          // "tutti" must match the sentinel checked by the chip's selected flag.
          DropdownMenuItem(text = { Text("Tutti") }, onClick = { executionFilter.value = "tutti"; executionMenu.value = false })
          // These strings must match the cases in executionLabel, or a chosen value shows the
          // generic "Esecuzione" label.
          DropdownMenuItem(text = { Text("Proprio") }, onClick = { executionFilter.value = "proprio"; executionMenu.value = false })
          DropdownMenuItem(text = { Text("Subvezione") }, onClick = { executionFilter.value = "subvezione"; executionMenu.value = false })
        }
      }

      // SUB-VETTORE (only when trips have carriers)
      if (carriersInTrips.isNotEmpty()) {
        // The chip is composed only while some trip has a carrier. Hiding it does not reset
        // carrierFilter.
        Box {
          val carrierMenu = remember { mutableStateOf(false) }
          // The label is looked up in the full vendorList rather than carriersInTrips, so the
          // selection keeps its name even if it is not in the current trip list. An unknown id
          // shows "Sub-vettore".
          val carrierName = carrierFilter.value?.let { cid -> vendorList.firstOrNull { it.id == cid }?.displayLabel } ?: "Sub-vettore"
          // selected stays true while carrierFilter holds any id, including one that vendorList
          // cannot resolve.
          CapsuleChip(
            label = carrierName,
            selected = carrierFilter.value != null,
            icon = Icons.Filled.Group,
            showArrow = true,
            onClick = { carrierMenu.value = true }
          )
          // Only carriers found in trips are offered. A carrier chosen earlier that is now outside
          // carriersInTrips cannot be picked again, but "Rimuovi filtro" still clears it.
          DropdownMenu(expanded = carrierMenu.value, onDismissRequest = { carrierMenu.value = false }) {
            carriersInTrips.forEach { v ->
              DropdownMenuItem(text = { Text(v.displayLabel) }, onClick = { carrierFilter.value = v.id; carrierMenu.value = false })
            }
            DropdownMenuItem(text = { Text("Rimuovi filtro") }, onClick = { carrierFilter.value = null; carrierMenu.value = false })
          }
        }
      }
    }

    // STATO
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Text("Stato", color = Brand.subtle, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
      // The Box stacks the fade on top of the row. Because the fade is declared after the row, it
      // is drawn above the chips.
      Box {
        // This row remembers its own scroll position apart from the dropdown row's, so scrolling
        // one row does not move the other.
        Row(
          modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 2.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          // "Tutti" clears the status filter. Tapping an already selected status chip also clears
          // it.
          StatusChipButton("Tutti", Brand.navy, statusChip.value == null) { statusChip.value = null }
          // Statuses listed in prefs.tripStatusHidden get no chip. If statusChip already holds a
          // hidden status, neither "Tutti" nor any other chip shows as selected. Labels fall back
          // to the raw status key.
          TRIP_STATUS_ORDER
            .filter { !prefs.value.tripStatusHidden.contains(it) }
            .forEach { st ->
              StatusChipButton(
                TRIP_STATUS_LABEL[st] ?: st,
                tripStatusColorWithOverrides(st, prefs.value.tripStatusColors),
                statusChip.value == st
              ) { statusChip.value = if (statusChip.value == st) null else st }
            }
          // Trailing gap slightly narrower than the 32dp fade, so the last chip can scroll out
          // from under the overlay and still be read.
          Spacer(Modifier.width(28.dp))
        }
        // fade on the right edge over the scrolling chips
        Box(
          Modifier
            .align(Alignment.CenterEnd)
            .width(32.dp)
            .height(34.dp)
            .background(Brush.horizontalGradient(listOf(Brand.background.copy(alpha = 0f), Brand.background)))
        )
      }
    }
  }
}
