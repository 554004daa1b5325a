/*
 * Load state for screen data: Idle, Loading, Ready with data and a total count, or Failed with a
 * message.
 */
package com.melbefen.mobile

sealed interface UiState<out T> {
    data object Idle : UiState<Nothing>
    data object Loading : UiState<Nothing>
    data class Ready<T>(val data: T, val total: Int) : UiState<T>
    data class Failed(val message: String) : UiState<Nothing>
}
