/*
 * Decoded equipment record where only id is required; absent fields become null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class EquipmentDto(
    val id: String,
    val equipmentType: String? = null,
    val name: String? = null,
    val notes: String? = null,
    val expiresAt: String? = null,
)
