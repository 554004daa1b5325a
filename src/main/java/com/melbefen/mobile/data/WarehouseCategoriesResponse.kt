/*
 * Decodes a list of categories, and an absent categories field becomes an empty list.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WarehouseCategoriesResponse(
    val categories: List<WarehouseCategoryDto> = emptyList(),
)
