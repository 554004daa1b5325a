package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Saldo e movimenti pallet. */
@Serializable
data class PalletBalanceResponse(
    @Serializable(with = FlexIntSerializer::class) val balance: Int? = null,
    val movements: List<PalletMovementDto> = emptyList(),
)
