/*
 * Serializable result of a mail provisioning call; absent booleans decode as false and absent
 * strings as null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class MailProvisionResponse(
    val success: Boolean = false,
    val email: String? = null,
    val state: String? = null,
    val created: Boolean = false,
    val connected: Boolean = false,
    val error: String? = null
)
