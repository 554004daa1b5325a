/*
 * Serializable sync result where missing keys decode to null status and error, and changed decodes
 * to false.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceSyncResponse(
    val status: String? = null,
    val changed: Boolean = false,
    val error: String? = null
)
