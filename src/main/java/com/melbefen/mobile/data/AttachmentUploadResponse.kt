/*
 * Serializable result of an attachment upload: a success flag, the attachment item, or an error
 * message.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing these keys decodes with ok false.
 */
@Serializable
data class AttachmentUploadResponse(
    val ok: Boolean = false,
    val item: AttachmentDto? = null,
    val error: String? = null
)
