/*
 * Fixes a trip, its client and vehicle lists, UI error state and an Android context into a
 * (DriverDto) -> Unit, so a caller supplies only the driver.
 */
package com.melbefen.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.ClientDto
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VehicleDto

import kotlinx.coroutines.CoroutineScope

internal class SendWhatsAppAction(
    private val trip: TripDto,
    private val scope: CoroutineScope,
    private val clientList: List<ClientDto>,
    private val vehicleList: List<VehicleDto>,
    private val vm: AppViewModel,
    private val actionError: MutableState<String?>,
    private val context: Context,
) : (DriverDto) -> Unit {
    override fun invoke(d: DriverDto) {
        // The driver is the only input that changes per call; the trip and lists stay as captured
        // when this action was built.
        sendWhatsApp(scope, clientList, vehicleList, vm, actionError, context, trip, d)
    }
}
