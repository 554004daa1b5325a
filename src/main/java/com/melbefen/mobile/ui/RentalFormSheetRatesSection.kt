/*
 * Builds a remembered composable for a rental's money fields: daily rate, total and deposit as
 * numeric text inputs, plus a deposit status picked from DEPOSIT_STATUS_OPTIONS. Each input writes
 * its text into its own caller-owned state with no filtering, so the strings arrive in state
 * exactly as typed.
 */
package com.melbefen.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The lambda is rebuilt only when one of the four state holders is replaced, not when their values
 * change.
 */
@Composable
internal fun rememberRentalFormRatesSection(
    dailyRateState: MutableState<String>,
    totalAmountState: MutableState<String>,
    depositAmountState: MutableState<String>,
    depositStatusState: MutableState<String>
): @Composable () -> Unit =
    remember(dailyRateState, totalAmountState, depositAmountState, depositStatusState) {
        @Composable {
            FormTextField(
                label = "Tariffa giornaliera (€)",
                value = dailyRateState.value,
                onValueChange = remember(dailyRateState) {
                    { value: String -> dailyRateState.value = value }
                },
                numeric = true
            )

            // The total is entered by hand and is not computed from the daily rate here.
            FormTextField(
                label = "Totale (€)",
                value = totalAmountState.value,
                onValueChange = remember(totalAmountState) {
                    { value: String -> totalAmountState.value = value }
                },
                numeric = true
            )

            FormTextField(
                label = "Deposito / cauzione (€)",
                value = depositAmountState.value,
                onValueChange = remember(depositAmountState) {
                    { value: String -> depositAmountState.value = value }
                },
                numeric = true
            )

            SelectField(
                label = "Stato deposito",
                options = DEPOSIT_STATUS_OPTIONS,
                value = depositStatusState.value,
                onValueChange = remember(depositStatusState) {
                    { value: String -> depositStatusState.value = value }
                }
            )
        }
    }
