package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Risposta con un oggetto wrapper `{ "items": [...] }`, non una lista piatta.
 */
@Serializable
data class AttachmentsResponse(
    val items: List<AttachmentDto> = emptyList(),
)
