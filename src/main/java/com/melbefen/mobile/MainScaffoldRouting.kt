package com.melbefen.mobile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.ui.theme.Brand

// Stato di navigazione e flag condivisi tra MainScaffold e le sue parti.
internal fun setSubScreen(state: MutableState<SubScreen?>, value: SubScreen?) { state.value = value }
internal fun setTab(state: MutableState<Tab>, value: Tab) { state.value = value }
internal fun getPostaReloadTick(s: MutableState<Int>) = s.value
internal fun getRefreshing(s: MutableState<Boolean>) = s.value
internal fun isClientEditing(s: MutableState<Boolean>) = s.value
internal fun setClientEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isDriverEditing(s: MutableState<Boolean>) = s.value
internal fun setDriverEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isVendorEditing(s: MutableState<Boolean>) = s.value
internal fun setVendorEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isEmployeeEditing(s: MutableState<Boolean>) = s.value
internal fun setEmployeeEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isDdtEditing(s: MutableState<Boolean>) = s.value
internal fun setDdtEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isMandateEditing(s: MutableState<Boolean>) = s.value
internal fun setMandateEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isCashEditing(s: MutableState<Boolean>) = s.value
internal fun setCashEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isRentalEditing(s: MutableState<Boolean>) = s.value
internal fun setRentalEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isWarehouseEditing(s: MutableState<Boolean>) = s.value
internal fun setWarehouseEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isWarehouseItemEditing(s: MutableState<Boolean>) = s.value
internal fun setWarehouseItemEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isWarehouseAddingItem(s: MutableState<Boolean>) = s.value
internal fun setWarehouseAddingItem(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isBancaliRegistering(s: MutableState<Boolean>) = s.value
internal fun setBancaliRegistering(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isAcciseProvidersSheet(s: MutableState<Boolean>) = s.value
internal fun setAcciseProvidersSheet(s: MutableState<Boolean>, v: Boolean) { s.value = v }

object AppIcons {
    val Assistant = Icons.Filled.AutoAwesome
    val Bell = Icons.Outlined.Notifications
    val BellFilled = Icons.Filled.Notifications
}

internal fun TabIconContent(icon: ImageVector, tab: Tab): @Composable () -> Unit =
    { Icon(icon, tab.label, modifier = Modifier.size(20.dp)) }

// Etichetta sotto l'icona sempre visibile.
internal fun TabLabelContent(tab: Tab): @Composable () -> Unit = {
    Text(tab.label, fontSize = 9.sp, maxLines = 1)
}

@Composable
internal fun AssistantIcon() = Icon(AppIcons.Assistant, "Assistente AI", tint = Brand.gray500)

// Campanella con badge del numero di notifiche non lette
// (icona piena finche' ce ne sono).
@Composable
internal fun NotificationsIcon(notifUnread: State<Int>) {
    BadgedBox(
        badge = {
            val unread = notifUnread.value
            if (unread > 0) {
                // A zero count shows no badge. Counts above 99 are
                // capped: 150 unread shows "99+".
                Badge(containerColor = Brand.destructive, contentColor = Color.White) {
                    Text(
                        if (unread > 99) "99+" else unread.toString(),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
    ) {
        Icon(
            if (notifUnread.value > 0) AppIcons.BellFilled else AppIcons.Bell,
            contentDescription = "Notifiche",
            tint = Brand.gray500,
        )
    }
}

@Composable internal fun TripButtonLabel() = Text("Modifica")
@Composable internal fun VehicleButtonLabel() = Text("Modifica")
@Composable internal fun ClientButtonLabel() = Text("Modifica")
@Composable internal fun DriverButtonLabel() = Text("Modifica")
@Composable internal fun VendorButtonLabel() = Text("Modifica")
@Composable internal fun EmployeeButtonLabel() = Text("Modifica")
@Composable internal fun CashButtonLabel() = Text("Modifica")
@Composable internal fun DdtButtonLabel() = Text("Modifica")
@Composable internal fun MandateButtonLabel() = Text("Modifica")
@Composable internal fun RentalButtonLabel() = Text("Modifica")
@Composable internal fun WarehouseItemButtonLabel() = Text("Modifica")
@Composable internal fun WarehouseEditIcon() = Icon(Icons.Filled.Edit, "Modifica magazzino")
@Composable internal fun WarehouseAddIcon() = Icon(Icons.Filled.Add, "Nuovo articolo")
@Composable internal fun BancaliIcon() = Icon(Icons.Filled.Add, "Registra movimento")
@Composable internal fun AcciseIcon() = Icon(Icons.Filled.MoreVert, "Menu accise")
@Composable internal fun PostaIcon() = Icon(Icons.Filled.Refresh, "Ricarica posta")
@Composable internal fun RefreshIcon() = Icon(Icons.Filled.Refresh, "Aggiorna")

@Composable
internal fun acciseProvidersMenu(menuOpen: MutableState<Boolean>, providersSheet: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text("Fornitori carte carburante") },
        onClick = { menuOpen.value = false; providersSheet.value = true },
    )
}
