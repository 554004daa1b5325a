package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Messaggio della chat con l'assistente; `at` e' l'istante usato come watermark. */
@Serializable
data class AssistantMessage(
    val id: String,
    val role: String? = null,
    val content: String = "",
    val at: String? = null,
)
