/*
 * Holds one expiration record read and written through kotlinx.serialization, keyed by id.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; any field missing from the input decodes as null.
 */
@Serializable
data class ExpirationDto(
    val id: String,
    val scope: String? = null,
    val vehicleId: String? = null,
    val driverId: String? = null,
    val expirationType: String? = null,
    val expiresAt: String? = null,
    val status: String? = null
)
