/*
 * Refreshes notifications and their unread count from repo; a failing call leaves both unchanged.
 */
package com.melbefen.mobile

suspend fun AppViewModel.loadNotifications() {
    runCatching {
        val res = repo.notifications()
        notifications.value = UiState.Ready(res.notifications, res.notifications.size)
        notificationsUnread.value = res.unread
    }
}
