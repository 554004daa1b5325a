package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import com.melbefen.mobile.AppViewModel

private suspend fun sendGpsInterest(vm: AppViewModel, requested: MutableState<Boolean>, errorMsg: MutableState<String>, requesting: MutableState<Boolean>) {
    try {
        val ok = vm.requestGpsInterest()
        if (ok) requested.value = true else errorMsg.value = "Invio non riuscito, riprova."
    } catch (e: Exception) {
        // Exceptions show the same retry message as a false result.
        errorMsg.value = "Invio non riuscito, riprova."
    } finally {
        // Runs after success, a false result or an exception, so requesting never stays true.
        requesting.value = false
    }
}
