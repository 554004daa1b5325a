package com.melbefen.mobile.ui

/**
 * Internal, so only the app's own screens create these.
 */
internal data class ExpItem(val key: String, val label: String, val readPerm: String)
