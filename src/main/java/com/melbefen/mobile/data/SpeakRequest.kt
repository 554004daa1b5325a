/*
 * Wraps one text string so kotlinx.serialization can encode and decode it.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable data class SpeakRequest(val text: String)
