/*
 * Serializable payload of a required message and a viaVoice flag that defaults to false.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val message: String,
    val viaVoice: Boolean = false,
)
