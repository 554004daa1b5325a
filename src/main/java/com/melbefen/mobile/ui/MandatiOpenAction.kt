/*
 * Calls the open callback with the one mandate it holds, each time invoked.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.MandateDto

internal class MandatiOpenAction(
    private val onOpen: (MandateDto) -> Unit,
    private val m: MandateDto
) : () -> Unit {
    override fun invoke() {
        onOpen(m)
    }
}
