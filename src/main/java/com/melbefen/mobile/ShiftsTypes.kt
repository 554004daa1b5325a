/*
 * Declares bodiless classes; DriverLocationManager accepts an Application argument without keeping
 * it.
 */
package com.melbefen.mobile

import android.app.Application

// Tipi del modulo Presenze nominati da ShiftsContext e da AppViewModel; nessuno ne legge ancora i campi.
class ActiveShift
class OperationDto
class AlertDto
class FuelDeviation
class WorkShiftDto
class AbsenceDto
class DriverLocationManager(app: Application)
