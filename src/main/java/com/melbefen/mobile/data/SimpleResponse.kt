/*
 * Carries a success flag, false unless given, plus optional error text.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponse(
    val success: Boolean = false,
    val error: String? = null
)
