/*
 * Holds the result of applying a data import; every field has a default, so fields missing from
 * the payload read as false, zero, empty or null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Only limit and current decode through FlexIntSerializer; all other fields use their default
 * serializers.
 */
@Serializable
data class DataImportApplyResponse(
    val success: Boolean = false,
    val created: Int = 0,
    val updated: Int = 0,
    val skipped: Int = 0,
    val errors: List<String> = emptyList(),
    val error: String? = null,
    val code: String? = null,
    @Serializable(with = FlexIntSerializer::class) val limit: Int? = null,
    @Serializable(with = FlexIntSerializer::class) val current: Int? = null,
    val plan: String? = null,
)
