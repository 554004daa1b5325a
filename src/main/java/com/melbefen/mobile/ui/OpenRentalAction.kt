/*
 * Binds one RentalRow to onOpen as a no-argument action that passes that row.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.RentalRow

internal class OpenRentalAction(
    private val onOpen: (RentalRow) -> Unit,
    private val row: RentalRow,
) : () -> Unit {
    override fun invoke() {
        onOpen(row)
    }
}
