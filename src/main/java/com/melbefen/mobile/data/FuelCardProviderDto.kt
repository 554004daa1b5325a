/*
 * Serializable fuel card provider record where only id is required and every other field defaults
 * to null when absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelCardProviderDto(
    val id: String,
    val providerName: String? = null,
    val accountNumber: String? = null,
    val contactEmail: String? = null,
    val notes: String? = null,
    val isActive: Boolean? = null,
    val createdAt: String? = null
)
