/*
 * Holds an email and password as a kotlinx-serializable sign-in payload.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class SignInRequest(
    val email: String,
    val password: String
)
