/*
 * Describes one import field by name and label; optional unless required is true.
 */
package com.melbefen.mobile.ui

internal data class ImpField(val name: String, val label: String, val required: Boolean = false)
