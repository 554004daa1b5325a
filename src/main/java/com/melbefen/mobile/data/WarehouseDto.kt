/*
 * Warehouse record exchanged through kotlinx.serialization; address is handled by its own nullable
 * serializer.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id is required on decode; a missing shareMode becomes view and shared becomes false.
 */
@Serializable
data class WarehouseDto(
    val id: String,
    val name: String = "",
    @Serializable(with = NullableAddressSerializer::class)
    val address: AddressLite? = null,
    val shared: Boolean = false,
    val shareMode: String = "view",
    val notes: String? = null
)
