/*
 * Serializable metadata for one attachment.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; the other fields default to null when absent, and sizeBytes is read through
 * FlexIntSerializer.
 */
@Serializable
data class AttachmentDto(
    val id: String,
    val fileName: String? = null,
    val mimeType: String? = null,
    @Serializable(with = FlexIntSerializer::class)
    val sizeBytes: Int? = null,
    val createdAt: String? = null,
    val period: String? = null
)
