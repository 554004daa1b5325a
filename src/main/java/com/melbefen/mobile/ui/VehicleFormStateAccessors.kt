/*
 * Wraps each vehicle form field's Compose MutableState in a pair of private functions: the getter
 * returns the holder's current value and the setter replaces it, with no parsing, trimming or
 * validation in between. Fields such as year, axles or kilometres are still held as String,
 * toggles as Boolean, and expiry or due dates as nullable LocalDate. A write to value goes through
 * the Compose snapshot system, so composables that read the same holder are scheduled to
 * recompose. Being private, the helpers are reachable only from this file.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Read and write helpers for the state holders behind the vehicle form fields.

private fun getPlate(plateState: MutableState<String>): String = plateState.value

/**
 * The setter writes straight into the caller's holder, so every reader of that same MutableState
 * sees the new plate. Whether writing a value equal to the current one triggers recomposition
 * depends on the mutation policy the state was created with.
 */
private fun setPlate(plateState: MutableState<String>, value: String) {
    plateState.value = value
}

private fun getVehicleType(vehicleTypeState: MutableState<String>): String = vehicleTypeState.value

private fun setVehicleType(vehicleTypeState: MutableState<String>, value: String) {
    vehicleTypeState.value = value
}

private fun getVin(vinState: MutableState<String>): String = vinState.value

private fun setVin(vinState: MutableState<String>, value: String) {
    vinState.value = value
}

private fun getBrand(brandState: MutableState<String>): String = brandState.value

private fun setBrand(brandState: MutableState<String>, value: String) {
    brandState.value = value
}

private fun getModel(modelState: MutableState<String>): String = modelState.value

private fun setModel(modelState: MutableState<String>, value: String) {
    modelState.value = value
}

private fun getYear(yearState: MutableState<String>): String = yearState.value

/**
 * Any text is stored, including an empty string or non-digits, so whoever reads it back through
 * getYear must handle input that is not a valid year.
 */
private fun setYear(yearState: MutableState<String>, value: String) {
    yearState.value = value
}

private fun getStatus(statusState: MutableState<String>): String = statusState.value

private fun setStatus(statusState: MutableState<String>, value: String) {
    statusState.value = value
}

private fun getOwnership(ownershipState: MutableState<String>): String = ownershipState.value

private fun setOwnership(ownershipState: MutableState<String>, value: String) {
    ownershipState.value = value
}

private fun getFuelType(fuelTypeState: MutableState<String>): String = fuelTypeState.value

private fun setFuelType(fuelTypeState: MutableState<String>, value: String) {
    fuelTypeState.value = value
}

/**
 * The value comes back as the raw text last written, so "3500" stays the string "3500" with no
 * unit or number conversion.
 */
private fun getCapacityKg(capacityKgState: MutableState<String>): String = capacityKgState.value

private fun setCapacityKg(capacityKgState: MutableState<String>, value: String) {
    capacityKgState.value = value
}

private fun getGrossWeightKg(grossWeightKgState: MutableState<String>): String = grossWeightKgState.value

private fun setGrossWeightKg(grossWeightKgState: MutableState<String>, value: String) {
    grossWeightKgState.value = value
}

private fun getAxles(axlesState: MutableState<String>): String = axlesState.value

private fun setAxles(axlesState: MutableState<String>, value: String) {
    axlesState.value = value
}

private fun getEuroClass(euroClassState: MutableState<String>): String = euroClassState.value

private fun setEuroClass(euroClassState: MutableState<String>, value: String) {
    euroClassState.value = value
}

private fun getTireBrand(tireBrandState: MutableState<String>): String = tireBrandState.value

private fun setTireBrand(tireBrandState: MutableState<String>, value: String) {
    tireBrandState.value = value
}

/**
 * Boolean holders start with whatever flag the caller gave when creating them; the getter just
 * returns the last stored flag.
 */
private fun getAtpCertified(atpCertifiedState: MutableState<Boolean>): Boolean = atpCertifiedState.value

private fun setAtpCertified(atpCertifiedState: MutableState<Boolean>, value: Boolean) {
    atpCertifiedState.value = value
}

private fun getAdrAuthorized(adrAuthorizedState: MutableState<Boolean>): Boolean = adrAuthorizedState.value

private fun setAdrAuthorized(adrAuthorizedState: MutableState<Boolean>, value: Boolean) {
    adrAuthorizedState.value = value
}

private fun getCurrentKm(currentKmState: MutableState<String>): String = currentKmState.value

private fun setCurrentKm(currentKmState: MutableState<String>, value: String) {
    currentKmState.value = value
}

private fun getRevisionExpiresAt(revisionExpiresAtState: MutableState<LocalDate?>): LocalDate? =
    revisionExpiresAtState.value

/**
 * Null is stored like any other value, so passing null clears a previously chosen date instead of
 * leaving it unchanged.
 */
private fun setRevisionExpiresAt(revisionExpiresAtState: MutableState<LocalDate?>, value: LocalDate?) {
    revisionExpiresAtState.value = value
}

private fun getTachographCheckExpiresAt(tachographCheckExpiresAtState: MutableState<LocalDate?>): LocalDate? =
    tachographCheckExpiresAtState.value

private fun setTachographCheckExpiresAt(tachographCheckExpiresAtState: MutableState<LocalDate?>, value: LocalDate?) {
    tachographCheckExpiresAtState.value = value
}

private fun getAtpExpiresAt(atpExpiresAtState: MutableState<LocalDate?>): LocalDate? = atpExpiresAtState.value

private fun setAtpExpiresAt(atpExpiresAtState: MutableState<LocalDate?>, value: LocalDate?) {
    atpExpiresAtState.value = value
}

private fun getAdrCertificateExpiresAt(adrCertificateExpiresAtState: MutableState<LocalDate?>): LocalDate? =
    adrCertificateExpiresAtState.value

private fun setAdrCertificateExpiresAt(adrCertificateExpiresAtState: MutableState<LocalDate?>, value: LocalDate?) {
    adrCertificateExpiresAtState.value = value
}

private fun getExtinguisherExpiresAt(extinguisherExpiresAtState: MutableState<LocalDate?>): LocalDate? =
    extinguisherExpiresAtState.value

private fun setExtinguisherExpiresAt(extinguisherExpiresAtState: MutableState<LocalDate?>, value: LocalDate?) {
    extinguisherExpiresAtState.value = value
}

/**
 * LocalDate carries no time of day or zone, so each stored expiry or due value is only a calendar
 * day.
 */
private fun getBolloPaidUntil(bolloPaidUntilState: MutableState<LocalDate?>): LocalDate? = bolloPaidUntilState.value

private fun setBolloPaidUntil(bolloPaidUntilState: MutableState<LocalDate?>, value: LocalDate?) {
    bolloPaidUntilState.value = value
}

private fun getFuelConsumption(fuelConsumptionState: MutableState<String>): String = fuelConsumptionState.value

private fun setFuelConsumption(fuelConsumptionState: MutableState<String>, value: String) {
    fuelConsumptionState.value = value
}

/**
 * Like the other text fields, cost per km is kept as entered text; comparing or summing it needs
 * parsing first.
 */
private fun getCostPerKm(costPerKmState: MutableState<String>): String = costPerKmState.value

private fun setCostPerKm(costPerKmState: MutableState<String>, value: String) {
    costPerKmState.value = value
}

private fun getOwnerName(ownerNameState: MutableState<String>): String = ownerNameState.value

private fun setOwnerName(ownerNameState: MutableState<String>, value: String) {
    ownerNameState.value = value
}

/**
 * Notes are stored exactly as given, including line breaks and surrounding whitespace, since
 * nothing trims the text.
 */
private fun getNotes(notesState: MutableState<String>): String = notesState.value

private fun setNotes(notesState: MutableState<String>, value: String) {
    notesState.value = value
}

private fun getBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

/**
 * The setter only records the flag and starts or stops nothing itself; a caller that sets it to
 * true must set it back to false on every path, failures included, or the stored value stays true.
 */
private fun setBusy(busyState: MutableState<Boolean>, value: Boolean) {
    busyState.value = value
}

private fun getError(errorState: MutableState<String?>): String? = errorState.value

/**
 * Passing null stores null, which is how a message held here is cleared; a new non-null message
 * replaces the old one rather than appending.
 */
private fun setError(errorState: MutableState<String?>, value: String?) {
    errorState.value = value
}
