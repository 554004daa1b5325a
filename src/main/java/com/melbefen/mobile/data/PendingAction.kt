/*
 * Serializable record of a pending action with optional id and summary.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either may be absent when decoding.
 */
@Serializable data class PendingAction(val id: String? = null, val summary: String? = null)
