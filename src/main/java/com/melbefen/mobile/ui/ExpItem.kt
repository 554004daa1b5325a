package com.melbefen.mobile.ui

/**
 * Private, so only code in this file can create these.
 */
private data class ExpItem(val key: String, val label: String, val readPerm: String)
