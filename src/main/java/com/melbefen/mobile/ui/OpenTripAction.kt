/*
 * Captures one trip so a parameterless click handler can pass it to onOpen.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.TripDto

internal class OpenTripAction(
    private val onOpen: (TripDto) -> Unit,
    private val trip: TripDto,
) : () -> Unit {
    override fun invoke() {
        onOpen(trip)
    }
}
