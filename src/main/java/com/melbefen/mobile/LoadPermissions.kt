/*
 * Refreshes permissions from repo, where an Unauthorized error forces logout and any other failure
 * leaves the current permissions untouched.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.ApiException

suspend fun AppViewModel.loadPermissions() {
    runCatching { permissions.value = repo.permissions() }
        .onFailure { e ->
            if (e is ApiException.Unauthorized) {
                forceLogout()
            }
        }
}
