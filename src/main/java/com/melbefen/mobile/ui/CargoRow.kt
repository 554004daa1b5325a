package com.melbefen.mobile.ui

/** A single cargo line; all fields are free text, empty by default. */
internal data class CargoRow(
    val description: String = "",
    val weightKg: String = "",
    val volumeM3: String = "",
    val packaging: String = "",
)
