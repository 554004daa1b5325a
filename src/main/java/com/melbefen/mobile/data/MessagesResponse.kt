/*
 * Serializable payload of assistant messages and an optional now string; absent fields decode as
 * empty and null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(val messages: List<AssistantMessage> = emptyList(), val now: String? = null)
