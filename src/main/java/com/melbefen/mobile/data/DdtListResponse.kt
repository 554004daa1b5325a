/*
 * Serializable wrapper around DdtListItem entries; an absent items field decodes as an empty list.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class DdtListResponse(
    val items: List<DdtListItem> = emptyList()
)
