/*
 * Serializable label and URL pair; either may be missing and then decodes as null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class ExternalLink(val label: String? = null, val url: String? = null)
