package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

// ============================================================
// DDT (bolla di consegna)
// ============================================================

@Serializable
data class DdtClientLite(
    val id: String? = null,
    val legalName: String? = null
)
