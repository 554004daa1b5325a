/*
 * Serializable pairing of a DdtDto with an optional DdtClientLite; a missing client decodes as
 * null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class DdtListItem(
    val ddt: DdtDto,
    val client: DdtClientLite? = null
)
