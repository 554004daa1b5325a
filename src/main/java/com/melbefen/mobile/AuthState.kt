/*
 * Session states: Loading until restore finishes, LoggedOut, or LoggedIn with an optional name and
 * email.
 */
package com.melbefen.mobile

sealed interface AuthState {
    data object Loading : AuthState
    data object LoggedOut : AuthState
    data class LoggedIn(val userName: String?, val userEmail: String?) : AuthState
}
