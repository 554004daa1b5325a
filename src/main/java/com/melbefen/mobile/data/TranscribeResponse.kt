/*
 * Serializable holder whose text may be absent and defaults to null when missing.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeResponse(val text: String? = null)
