/*
 * Binds one trip and its screen state into a (String) -> Unit, so callers supply only the next
 * value.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.TripDto

import kotlinx.coroutines.CoroutineScope

internal class AdvanceAction(
    private val trip: TripDto,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val actionError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(next: String) {
        // Only next varies between calls; everything else is fixed when the action is built.
        advance(scope, busy, vm, actionError, trip, next)
    }
}
