/*
 * Holds one stop as five nullable strings, each defaulting to null when its key is absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class MandateStop(
    val date: String? = null,
    val time: String? = null,
    val address: String? = null,
    val refs: String? = null,
    val notes: String? = null,
)
