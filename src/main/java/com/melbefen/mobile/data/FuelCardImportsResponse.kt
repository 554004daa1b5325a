/*
 * Holds the decoded list of fuel card import rows.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * A missing items key decodes as an empty list.
 */
@Serializable
data class FuelCardImportsResponse(
    val items: List<FuelCardImportRow> = emptyList(),
)
