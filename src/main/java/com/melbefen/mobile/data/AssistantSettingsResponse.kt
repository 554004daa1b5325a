/*
 * Assistant settings payload decoded with kotlinx.serialization, with a default for every field.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode without error, and a missing actionsEnabled reads as true.
 */
@Serializable
data class AssistantSettingsResponse(
    val workspaces: List<AssistantWorkspaceRef> = emptyList(),
    val allowedWorkspaceIds: List<String> = emptyList(),
    val actionsEnabled: Boolean = true,
    val activeWorkspaceId: String? = null,
    val error: String? = null,
)
