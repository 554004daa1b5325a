package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Risposta a un messaggio: eventuale azione da confermare e crediti residui. */
@Serializable
data class ChatResponse(
    val pendingAction: PendingAction? = null,
    val credits: ChatCredits? = null,
)
