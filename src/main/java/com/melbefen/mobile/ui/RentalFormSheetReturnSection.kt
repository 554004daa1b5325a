/*
 * Builds a remembered composable for a rental's return step: planned and actual return date-times,
 * return mileage, fuel level and damage notes. Both date states are nullable, and their callbacks
 * store whatever value the row passes, null included. The km and fuel handlers strip non-digit
 * characters before storing, so those states hold only digits or an empty string.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDateTime

/**
 * The remember keys are the five state holders, so replacing any holder rebuilds the lambda.
 */
@Composable
internal fun rememberRentalFormReturnSection(
    returnDueAtState: MutableState<LocalDateTime?>,
    returnedAtState: MutableState<LocalDateTime?>,
    kmInState: MutableState<String>,
    fuelInPercentState: MutableState<String>,
    damagesInState: MutableState<String>
): @Composable () -> Unit =
    remember(returnDueAtState, returnedAtState, kmInState, fuelInPercentState, damagesInState) {
        @Composable {
            RentOptionalDateTimeRow(
                label = "Riconsegna prevista",
                value = returnDueAtState.value,
                onChange = remember(returnDueAtState) {
                    { value: LocalDateTime? -> returnDueAtState.value = value }
                }
            )

            RentOptionalDateTimeRow(
                label = "Riconsegna effettiva",
                value = returnedAtState.value,
                onChange = remember(returnedAtState) {
                    { value: LocalDateTime? -> returnedAtState.value = value }
                }
            )

            // Separators and signs are dropped, so "12.500" is stored as "12500"; the length is
            // not capped.
            FormTextField(
                label = "Km rientro",
                value = kmInState.value,
                onValueChange = remember(kmInState) {
                    { value: String -> kmInState.value = value.filter { it.isDigit() } }
                },
                numeric = true
            )

            // At most three digits are kept, so "1005" becomes "100", but the value is not
            // clamped, so "999" is stored as is.
            FormTextField(
                label = "Carburante rientro (%)",
                value = fuelInPercentState.value,
                onValueChange = remember(fuelInPercentState) {
                    { value: String -> fuelInPercentState.value = value.filter { it.isDigit() }.take(3) }
                },
                numeric = true
            )

            FormTextField(
                label = "Danni / note rientro",
                value = damagesInState.value,
                onValueChange = remember(damagesInState) {
                    { value: String -> damagesInState.value = value }
                },
                singleLine = false
            )
        }
    }
