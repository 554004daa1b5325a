/*
 * Serializable result where absent fields decode as ok false with a null message.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class ExecuteActionResponse(
    val ok: Boolean = false,
    val message: String? = null
)
