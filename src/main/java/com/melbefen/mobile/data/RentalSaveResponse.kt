package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Risposta al salvataggio di un noleggio. */
@Serializable
data class RentalSaveResponse(
    val id: String? = null,
    val success: Boolean = false,
    val rental: RentalDto? = null,
    val error: String? = null,
)
