/*
 * Holds one client record decoded by kotlinx.serialization and exposes a display label derived
 * from its name fields.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; any other key missing from the input decodes to its null default.
 */
@Serializable
data class ClientDto(
    val id: String,
    val legalName: String? = null,
    val displayName: String? = null,
    val vatNumber: String? = null,
    val taxCode: String? = null,
    val sdiCode: String? = null,
    val pec: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val whatsappNumber: String? = null,
    val pipelineStage: String? = null,
    val paymentRating: String? = null,
    @Serializable(with = FlexIntSerializer::class) val paymentTermsDays: Int? = null,
    val paymentMethod: String? = null,
    val notes: String? = null,
    @Serializable(with = NullableAddressSerializer::class) val billingAddress: AddressLite? = null,
    @Serializable(with = FlexTariffsSerializer::class) val tariffs: List<TariffDto>? = null,
) {
    /**
     * A null or blank displayName falls through to legalName, e.g. "  " with "Rossi SpA" gives
     * "Rossi SpA"; a blank legalName is returned unchanged, and only a null one yields "—".
     */
    val name: String get() = (displayName?.ifBlank { null }) ?: (legalName ?: "—")
}
