/*
 * Wraps decoded employees; a missing employees field yields an empty list.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class EmployeesResponse(
    val employees: List<EmployeeDto> = emptyList(),
)
