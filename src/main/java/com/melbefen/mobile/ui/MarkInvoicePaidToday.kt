/*
 * Marks an invoice paid as of the device's current date, holding busy true during the call and
 * toasting any error.
 */
package com.melbefen.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel

import java.time.LocalDate

internal suspend fun markInvoicePaidToday(
    vm: AppViewModel,
    id: String,
    busy: MutableState<Boolean>,
    reloadTick: MutableIntState,
    context: Context,
) {
    busy.value = true
    try {
        // ISO-8601 year-month-day string in the device's default time zone.
        val today = LocalDate.now().toString()
        vm.markInvoicePaid(id, true, today)
        reloadTick.intValue = reloadTick.intValue + 1
    } catch (ex: Exception) {
        toast(context, friendlyMessage(ex))
    } finally {
        busy.value = false
    }
}
