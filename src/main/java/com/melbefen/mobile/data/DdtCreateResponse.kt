package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

// ─── Create DDT Response ──────────────────────────────────────────────────────

@Serializable
data class DdtCreateResponse(
    val success: Boolean = false,
    val id: String? = null,
    val ddtNumber: String? = null
)
