/*
 * Persists the session token, user name, email, workspace id and a biometric lock flag in one
 * preferences DataStore; each write is a single edit transaction, and read returns one snapshot.
 */
package com.melbefen.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * One store per process for the auth file, and every TokenStore instance shares it.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")

class TokenStore(private val context: Context) {
    private val keyToken = stringPreferencesKey("auth_token")
    private val keyUserName = stringPreferencesKey("user_name")
    private val keyUserEmail = stringPreferencesKey("user_email")
    private val keyWorkspaceId = stringPreferencesKey("workspace_id")
    private val keyBiometricLock = booleanPreferencesKey("biometric_lock")

    suspend fun read(): StoredAuth {
        // first() suspends for one current snapshot and does not keep observing; absent keys come
        // back null, and an unset lock flag reads as true.
        val p = context.authDataStore.data.first()
        return StoredAuth(p[keyToken], p[keyUserName], p[keyUserEmail],
            p[keyWorkspaceId], p[keyBiometricLock] ?: true)
    }

    /** Blocco biometrico app: true di default (protetto). */
    suspend fun setBiometricLock(enabled: Boolean) {
        context.authDataStore.edit { it[keyBiometricLock] = enabled }
    }

    suspend fun save(token: String, userName: String?, userEmail: String?) {
        context.authDataStore.edit {
            it[keyToken] = token
            // A null name or email leaves any earlier stored value in place instead of erasing it.
            if (userName != null) it[keyUserName] = userName
            if (userEmail != null) it[keyUserEmail] = userEmail
        }
    }

    suspend fun saveUserName(name: String) {
        context.authDataStore.edit { it[keyUserName] = name }
    }

    /** null = rimuove il workspace salvato. */
    suspend fun saveWorkspace(workspaceId: String?) {
        context.authDataStore.edit {
            if (workspaceId == null) it.remove(keyWorkspaceId) else it[keyWorkspaceId] = workspaceId
        }
    }

    suspend fun clear() {
        // Removes every key, the biometric flag included, so the next read reports the lock as
        // enabled again.
        context.authDataStore.edit { it.clear() }
    }
}
