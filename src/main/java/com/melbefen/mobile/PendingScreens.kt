package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.TripDto
import com.melbefen.mobile.data.VehicleDto

// Temporary: one empty placeholder per screen not yet in the build, with its caller's signature.
// Delete an entry when its screen joins the build, and this file once it is empty.

@Composable fun PostaScreen(vm: AppViewModel, reloadTick: Int) {}
