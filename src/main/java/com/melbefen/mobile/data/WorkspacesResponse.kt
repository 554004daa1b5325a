/*
 * Holds a serialized workspaces payload with items, groups, and optional active workspace id and
 * value.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any of these keys is missing.
 */
@Serializable
data class WorkspacesResponse(
    val items: List<WorkspaceItem> = emptyList(),
    val activeWorkspaceId: String? = null,
    val activeValue: String? = null,
    val groups: List<WorkspaceGroup> = emptyList()
)
