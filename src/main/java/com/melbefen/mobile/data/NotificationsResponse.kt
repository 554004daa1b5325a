package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Notifiche in-app. */
@Serializable
data class NotificationsResponse(
    val notifications: List<NotificationDto> = emptyList(),
    val unread: Int = 0,
)
