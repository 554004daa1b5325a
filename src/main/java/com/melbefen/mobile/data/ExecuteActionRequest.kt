/*
 * Serializable request body carrying only the identifier of the pending action to execute.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class ExecuteActionRequest(
    val pendingId: String
)
