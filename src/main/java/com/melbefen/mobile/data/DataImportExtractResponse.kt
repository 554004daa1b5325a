package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

// ============================================================
// Data Import
// ============================================================

@Serializable
data class DataImportExtractResponse(
    val entity: String? = null,
    val records: List<Map<String, String>> = emptyList(),
    val credits: ChatCredits? = null,
    val error: String? = null,
    val blocked: Boolean? = null
)
