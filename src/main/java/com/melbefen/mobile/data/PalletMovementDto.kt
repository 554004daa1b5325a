package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Movimento pallet, include delta, tipo e nota. */
@Serializable data class PalletMovementDto(
    val id: String,
    val date: String? = null,
    val kind: String? = null,
    @Serializable(with = FlexIntSerializer::class) val delta: Int? = null,
    val palletType: String? = null,
    val note: String? = null,
)
