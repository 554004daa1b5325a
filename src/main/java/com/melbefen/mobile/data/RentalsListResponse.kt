/*
 * Serializable wrapper for a rental list; a missing rentals field gives an empty list.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class RentalsListResponse(
    val rentals: List<RentalRow> = emptyList(),
)
