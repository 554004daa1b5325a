@file:JvmName("TokenStoreKt")

package com.melbefen.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate gives one shared DataStore for the "auth" file across the process.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
