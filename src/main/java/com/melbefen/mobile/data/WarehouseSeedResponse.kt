/*
 * Decodes a seed result; absent fields default to success false and zero created.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WarehouseSeedResponse(
    val success: Boolean = false,
    val created: Int = 0,
)
