/*
 * Binds one DDT item to an open callback as a no-argument action.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.DdtListItem

internal class DdtOpenAction(
    private val onOpen: (DdtListItem) -> Unit,
    private val item: DdtListItem,
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
