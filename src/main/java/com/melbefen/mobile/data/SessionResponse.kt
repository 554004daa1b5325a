/*
 * Session payload wrapper whose user becomes null when the JSON omits it.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(val user: SessionUser? = null)
