/*
 * Serializable holder of charged, balance and metered values.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to null counts and a false metered flag.
 */
@Serializable
data class ChatCredits(
    @Serializable(with = FlexIntSerializer::class)
    val charged: Int? = null,
    @Serializable(with = FlexIntSerializer::class)
    val balance: Int? = null,
    val metered: Boolean = false,
)
