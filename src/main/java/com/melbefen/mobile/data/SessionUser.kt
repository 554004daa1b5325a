/*
 * User record that needs an id to decode; name and email default to null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionUser(val id: String, val name: String? = null, val email: String? = null)
