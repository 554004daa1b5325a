/*
 * Shows an inline retry for a failed employee load.
 */
package com.melbefen.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.UiState
import com.melbefen.mobile.data.EmployeeDto

@Composable
internal fun LazyItemScope.EmployeesScreenFailedItem(s: UiState<List<EmployeeDto>>, vm: AppViewModel) {
            // The cast requires s to be UiState.Failed; any other state throws ClassCastException.
            AnagInlineRetry((s as UiState.Failed).message) { vm.loadEmployees(true) }
        }
