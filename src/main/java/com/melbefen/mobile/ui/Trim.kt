package com.melbefen.mobile.ui

/** Trimestre + anno. */
private data class Trim(val quarter: Int, val year: Int)
