/*
 * Decoded mandate save reply; omitted fields become null, except success, which defaults to false.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class MandateSaveResponse(
    val id: String? = null,
    val number: String? = null,
    val success: Boolean = false,
    val error: String? = null,
)
