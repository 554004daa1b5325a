/*
 * Bundles an employee with an open callback into a no-argument function that calls the callback
 * with that employee.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.EmployeeDto

internal class EmployeeOpenAction(
    private val onOpen: (EmployeeDto) -> Unit,
    private val employee: EmployeeDto
) : () -> Unit {
    override fun invoke() {
        onOpen(employee)
    }
}
