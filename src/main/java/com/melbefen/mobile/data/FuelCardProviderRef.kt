/*
 * Serializable provider reference whose id and name both default to null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelCardProviderRef(
    val id: String? = null,
    val providerName: String? = null
)
