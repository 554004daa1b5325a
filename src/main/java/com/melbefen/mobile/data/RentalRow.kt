package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Riga di un noleggio con i dati del veicolo (targa, marca, modello) e del cliente.
 */
@Serializable
data class RentalRow(
    val rental: RentalDto,
    val vehiclePlate: String? = null,
    val vehicleBrand: String? = null,
    val vehicleModel: String? = null,
    val clientName: String? = null,
    val clientDisplayName: String? = null,
) {
    /** clientDisplayName se non vuoto, altrimenti fallback su clientName (se non vuoto). */
    val clientLabel: String? get() = clientDisplayName?.takeIf { it.isNotBlank() } ?: clientName?.takeIf { it.isNotBlank() }

    val vehicleLabel: String get() {
        val plate = vehiclePlate?.takeIf { it.isNotBlank() }
        // Becomes null when brand and model are both blank, so no dangling separator follows the
        // plate.
        val make = listOfNotNull(vehicleBrand, vehicleModel).filter { it.isNotBlank() }.joinToString(" ").ifBlank { null }
        // Plate and make joined by " · ", e.g. "AB123CD · Fiat Ducato"; "—" when both are missing.
        return listOfNotNull(plate, make).joinToString(" · ").ifBlank { "—" }
    }
}
