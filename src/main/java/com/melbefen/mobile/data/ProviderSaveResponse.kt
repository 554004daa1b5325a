/*
 * Serializable save result; absent fields decode as unsuccessful with a null id.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class ProviderSaveResponse(
    val success: Boolean = false,
    val id: String? = null
)
