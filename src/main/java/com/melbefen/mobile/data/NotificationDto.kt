package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Notifica in-app, con l'entita' o il link a cui rimanda. */
@Serializable
data class NotificationDto(
    val id: String,
    val title: String? = null,
    val body: String? = null,
    val createdAt: String? = null,
    val read: Boolean = false,
    val relatedEntityType: String? = null,
    val relatedEntityId: String? = null,
    val linkUrl: String? = null,
)
