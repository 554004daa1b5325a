/*
 * Describes one signature request decoded with kotlinx.serialization, where only id must be
 * present in the input.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Every other property has a default, so a missing key decodes as null, or false for dualSign;
 * status and the timestamps stay unparsed strings.
 */
@Serializable
data class SignatureRequestDto(
    val id: String,
    val kind: String? = null,
    val title: String? = null,
    val attachmentId: String? = null,
    val recipientName: String? = null,
    val recipientEmail: String? = null,
    val status: String? = null,
    val sentAt: String? = null,
    val signedAt: String? = null,
    val declinedAt: String? = null,
    val declineReason: String? = null,
    val expiresAt: String? = null,
    val dualSign: Boolean = false,
    val ownerName: String? = null,
    val ownerSignedAt: String? = null
)
