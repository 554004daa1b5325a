/*
 * Holds one serializable item line: a description plus optional quantity, unit, weight, price and
 * notes, with numeric fields decoded through FlexDoubleSerializer.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty description and nulls elsewhere.
 */
@Serializable
data class DdtItemDto(
    val description: String = "",
    @Serializable(with = FlexDoubleSerializer::class) val quantity: Double? = null,
    val unit: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val weight: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val price: Double? = null,
    val notes: String? = null
)
