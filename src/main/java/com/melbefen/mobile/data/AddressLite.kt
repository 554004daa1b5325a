/*
 * Serializable address where every field is optional and defaults to null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class AddressLite(
    val street: String? = null,
    val zip: String? = null,
    val city: String? = null,
    val province: String? = null
)
