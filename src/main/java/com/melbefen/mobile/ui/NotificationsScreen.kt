/*
 * Notification list backed by the view model's notifications and unread-count flows. Entering the
 * screen forces a reload, and the result is shown as an error with retry, an empty message, a
 * list, or a loading message. Tapping a card marks an unread notification as read and then opens
 * its resource. A per-card button and a header button mark notifications read without opening
 * anything.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.NotificationDto
import com.melbefen.mobile.ui.theme.Brand

/** Elenco notifiche: tocco = apre la risorsa collegata (e la segna come letta). */
@Composable
fun NotificationsScreen(vm: AppViewModel, onOpenResource: (NotificationDto) -> Unit) {
    val state by vm.notifications.collectAsState()
    val unread by vm.notificationsUnread.collectAsState()
    // force = true on entry and on retry, so the list is fetched again every time the screen is
    // shown.
    LaunchedEffect(Unit) { vm.loadNotifications(force = true) }

    when (val s = state) {
        is UiState.Failed -> ErrorState(s.message) { vm.loadNotifications(force = true) }
        is UiState.Ready -> if (s.data.isEmpty()) {
            EmptyState("Nessuna notifica.", icon = Icons.Filled.NotificationsNone)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(Brand.background),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The mark-all button appears only while the unread count is above zero.
                if (unread > 0) item {
                    TextButton(onClick = { vm.markAllNotificationsRead() }) {
                        Text("Segna tutte come lette", color = Brand.navy)
                    }
                }
                // Keyed by id, so each card keeps its identity when read flags or order change.
                // The read call is skipped for items already read, but the resource is opened
                // either way.
                items(s.data, key = { it.id }) { n ->
                    AppCard(onClick = {
                        if (!n.read) vm.markNotificationRead(n.id)
                        onOpenResource(n)
                    }) {
                        Row(verticalAlignment = Alignment.Top) {
                            // Small dot: gold for unread, the line colour once read. Unread titles
                            // are also semi-bold.
                            Box(
                                Modifier.padding(top = 6.dp).size(8.dp)
                                    .background(if (n.read) Brand.line else Brand.gold, CircleShape),
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    n.title ?: "Notifica", color = Brand.ink, fontSize = 15.sp,
                                    fontWeight = if (n.read) FontWeight.Normal else FontWeight.SemiBold,
                                )
                                n.body?.let { Text(it, color = Brand.subtle, fontSize = 13.sp) }
                                Text(formatDateTime(n.createdAt), color = Brand.subtle, fontSize = 12.sp)
                                // Marks the notification read without calling onOpenResource.
                                if (!n.read) TextButton(onClick = { vm.markNotificationRead(n.id) }) {
                                    Text("Segna come letta", color = Brand.navy, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        else -> LoadingState("Carico le notifiche…")
    }
}
