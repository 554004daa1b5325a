package com.melbefen.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Riga della lista import: l'import con il suo provider, se presente.
 */
@Serializable
data class FuelCardImportRow(
    @SerialName("import")
    val imp: FuelCardImportDto,
    val provider: FuelCardProviderRef? = null,
)
