/*
 * Holds one warehouse category, where only id must be present and the other fields take their
 * defaults when absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WarehouseCategoryDto(
    val id: String,
    val name: String = "",
    val kind: String = "interna",
    val defaultUnit: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val defaultQuantity: Double? = null,
    val description: String? = null,
)
