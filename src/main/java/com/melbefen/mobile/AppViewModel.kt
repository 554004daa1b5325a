package com.melbefen.mobile

/** Restituisce la lista di uno stato pronto, altrimenti una lista vuota. */
fun <T> UiState<List<T>>.itemsOrEmpty(): List<T> =
    (this as? UiState.Ready)?.data ?: emptyList()
