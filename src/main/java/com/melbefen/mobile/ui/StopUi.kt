/*
 * Holds the editable fields of one stop as Compose snapshot state, so writes trigger recomposition
 * of readers; constructor arguments only seed the initial values.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

/** Stato UI di una tappa. */
class StopUi(address: String = "", date: LocalDate? = null, time: String = "", refs: String = "", notes: String = "") {
    var address by mutableStateOf(address)
    /**
     * Null is allowed here and is the default.
     */
    var date by mutableStateOf(date)
    var time by mutableStateOf(time)
    var refs by mutableStateOf(refs)
    var notes by mutableStateOf(notes)
}
