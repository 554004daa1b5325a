/*
 * Holds one warehouse item decoded by kotlinx.serialization, with defaults filling absent fields,
 * and derives a low-stock flag from its quantity and minimum.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WarehouseItemDto(
    val id: String,
    val warehouseId: String = "",
    val categoryId: String? = null,
    val name: String = "",
    val description: String? = null,
    val kind: String = "interna",
    @Serializable(with = FlexDoubleSerializer::class) val quantity: Double? = null,
    val unit: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val minQuantity: Double? = null,
    val sku: String? = null,
    val ownerType: String = "own",
    val ownerClientId: String? = null,
    val ownerVendorId: String? = null,
    val notes: String? = null,
) {
    /**
     * Low only when a minimum is set; a null quantity counts as 0.0, so a null quantity with
     * minQuantity 2.0 is low, and so is a quantity exactly equal to it.
     */
    val isLow: Boolean get() = minQuantity != null && (quantity ?: 0.0) <= minQuantity
}
