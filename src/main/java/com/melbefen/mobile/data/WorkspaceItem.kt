/*
 * Serializable workspace record where only id is required and the other fields default to null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceItem(
    val id: String,
    val name: String? = null,
    val organizationId: String? = null,
    val organizationName: String? = null
)
