/*
 * Forwards a client straight to its open callback.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.ClientDto

/**
 * Invokes the callback immediately with the given row; nothing is drawn.
 */
internal fun openClient(dto: ClientDto, onOpen: (ClientDto) -> Unit) {
    onOpen(dto)
}
