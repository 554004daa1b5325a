package com.melbefen.mobile.ui

/** Trimestre + anno. */
internal data class Trim(val quarter: Int, val year: Int)
