/*
 * Supplies the icons, tab labels and one menu item that the main scaffold places in its tab bar
 * and top bar. tabIcon and tabLabel return composable lambdas instead of drawing directly, so a
 * caller can pass them to slot parameters that are composed later. NotificationsIcon reads an
 * unread-count State during composition, so the badge and the bell shape both recompose whenever
 * that State changes. AcciseProvidersMenuItem works only through two MutableStates owned by the
 * caller: it closes one and opens the other.
 */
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

/**
 * Named aliases let the bell switch between its outlined and filled variants, and give the
 * assistant icon one place to change.
 */
object AppIcons {
    val Assistant = Icons.Filled.AutoAwesome
    val Bell = Icons.Outlined.Notifications
    val BellFilled = Icons.Filled.Notifications
}

/**
 * The tab label doubles as the content description, so changing a label also changes what
 * accessibility services read.
 */
internal fun tabIcon(icon: ImageVector, tab: Tab): @Composable () -> Unit =
    { Icon(icon, tab.label, modifier = Modifier.size(20.dp)) }

// Etichetta sotto l'icona sempre visibile.
internal fun tabLabel(tab: Tab): @Composable () -> Unit = {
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
        // The bell is filled while anything is unread and outlined at zero; it reads the same
        // State as the badge, so both flip together.
        Icon(
            if (notifUnread.value > 0) AppIcons.BellFilled else AppIcons.Bell,
            contentDescription = "Notifiche",
            tint = Brand.gray500,
        )
    }
}

@Composable internal fun EditButtonLabel() = Text("Modifica")
@Composable internal fun WarehouseEditIcon() = Icon(Icons.Filled.Edit, "Modifica magazzino")
@Composable internal fun WarehouseAddIcon() = Icon(Icons.Filled.Add, "Nuovo articolo")
/**
 * Same Add glyph as WarehouseAddIcon; only the content description tells them apart, and the same
 * holds for the two Refresh icons below.
 */
@Composable internal fun BancaliIcon() = Icon(Icons.Filled.Add, "Registra movimento")
@Composable internal fun AcciseIcon() = Icon(Icons.Filled.MoreVert, "Menu accise")
@Composable internal fun PostaIcon() = Icon(Icons.Filled.Refresh, "Ricarica posta")
@Composable internal fun RefreshIcon() = Icon(Icons.Filled.Refresh, "Aggiorna")

@Composable
internal fun AcciseProvidersMenuItem(menuOpen: MutableState<Boolean>, providersSheet: MutableState<Boolean>) {
    // A click closes the dropdown and then raises the providers-sheet flag; the sheet itself
    // appears wherever the caller observes that flag.
    DropdownMenuItem(
        text = { Text("Fornitori carte carburante") },
        onClick = { menuOpen.value = false; providersSheet.value = true },
    )
}
