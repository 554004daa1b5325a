package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Tariffa; i campi numerici usano FlexDoubleSerializer.
 */
@Serializable
data class TariffDto(
    val name: String? = null,
    val type: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val amount: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val rangeFrom: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val rangeTo: Double? = null,
    @Serializable(with = FlexDoubleSerializer::class) val km: Double? = null
)
