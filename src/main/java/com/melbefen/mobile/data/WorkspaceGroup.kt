/*
 * Serializable organization summary; the name is optional and the count defaults to zero.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceGroup(
    val organizationId: String,
    val organizationName: String? = null,
    val workspaceCount: Int = 0
) {
    /**
     * Computed on each read and not serialized: id "a1" gives "group:a1".
     */
    val groupValue: String
        get() = "group:$organizationId"
}
