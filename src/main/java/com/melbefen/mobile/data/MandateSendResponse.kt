/*
 * Decoded send result; each field has a default, so missing keys decode to null or false.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class MandateSendResponse(
    val to: String? = null,
    val success: Boolean = false,
    val error: String? = null,
)
