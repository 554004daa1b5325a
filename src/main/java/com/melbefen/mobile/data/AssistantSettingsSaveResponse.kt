/*
 * Decodes a settings-save reply; absent fields become false, an empty list and null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class AssistantSettingsSaveResponse(
    val ok: Boolean = false,
    val allowedWorkspaceIds: List<String> = emptyList(),
    val error: String? = null
)
