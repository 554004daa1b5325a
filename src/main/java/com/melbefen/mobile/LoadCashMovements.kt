/*
 * Suspends to fetch cash movements from repo, returning its list response unchanged.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.CashMovementDto
import com.melbefen.mobile.data.ListResponse

suspend fun AppViewModel.loadCashMovements(): ListResponse<CashMovementDto> = repo.cashMovements()
