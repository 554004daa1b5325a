/*
 * Holds session and user fields; all but biometricLock may be null, and biometricLock defaults to
 * true when omitted.
 */
package com.melbefen.mobile.data

data class StoredAuth(
    val token: String?,
    val userName: String?,
    val userEmail: String?,
    val workspaceId: String?,
    val biometricLock: Boolean = true
)
