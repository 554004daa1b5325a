/*
 * Serializable unload result; when fields are missing, success decodes as false and the other
 * fields as null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class DdtUnloadResponse(
    val success: Boolean = false,
    val unloadPhotoUrl: String? = null,
    val status: String? = null
)
