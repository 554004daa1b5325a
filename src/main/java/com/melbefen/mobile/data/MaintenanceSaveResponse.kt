/*
 * Decoded maintenance save reply; an absent field yields success false and a null log.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class MaintenanceSaveResponse(
    val success: Boolean = false,
    val log: MaintenanceLogDto? = null,
)
