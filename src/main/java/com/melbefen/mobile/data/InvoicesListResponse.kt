package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Pagina di fatture emesse, come ReceivedListResponse per le ricevute. */
@Serializable
data class InvoicesListResponse(
    val rows: List<InvoiceRowDto> = emptyList(),
    val total: Int = 0,
    val pageSize: Int = 25
)
