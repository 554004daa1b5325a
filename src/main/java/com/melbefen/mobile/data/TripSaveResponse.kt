package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Esito del salvataggio di un viaggio. */
@Serializable
data class TripSaveResponse(
    val id: String? = null,
    val numberDuplicate: Boolean = false,
    val trip: TripDto? = null,
)
