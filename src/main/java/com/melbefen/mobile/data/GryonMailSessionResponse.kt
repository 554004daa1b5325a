/*
 * Holds a mail session reply decoded by kotlinx.serialization; every field defaults to null when
 * absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class GryonMailSessionResponse(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val email: String? = null,
    val error: String? = null,
)
