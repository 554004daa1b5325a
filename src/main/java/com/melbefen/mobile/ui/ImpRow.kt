/*
 * Holds one row's values keyed by string; a row starts included unless told otherwise.
 */
package com.melbefen.mobile.ui

data class ImpRow(val values: Map<String, String>, val included: Boolean = true)
