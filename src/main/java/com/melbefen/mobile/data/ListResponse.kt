package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Pagina di un elenco: righe, pagina, dimensione pagina e totale lato server. */
@Serializable
data class ListResponse<T>(
    val items: List<T> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 0,
    val total: Int = 0,
)
