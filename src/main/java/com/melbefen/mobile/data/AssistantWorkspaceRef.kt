/*
 * Serializable workspace reference: the id must be present, and a missing name becomes null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class AssistantWorkspaceRef(
    val id: String,
    val name: String? = null
)
