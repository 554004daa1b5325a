/*
 * Serializable payload with a success flag and optional payment status; absent fields decode as
 * false and null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkPaidResponse(val success: Boolean = false, val paymentStatus: String? = null)
