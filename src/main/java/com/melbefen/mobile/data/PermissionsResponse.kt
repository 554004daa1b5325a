/*
 * Holds three permission lists decoded with kotlinx.serialization; any list absent from the input
 * becomes empty.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class PermissionsResponse(
    val permissions: List<String> = emptyList(),
    val extraPermissions: List<String> = emptyList(),
    val deniedPermissions: List<String> = emptyList()
)
