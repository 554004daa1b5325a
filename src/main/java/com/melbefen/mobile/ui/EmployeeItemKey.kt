/*
 * Turns a per-employee key function into a lookup by list position, reading items[index] on each
 * call.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.EmployeeDto

internal class EmployeeItemKey(
    private val key: (EmployeeDto) -> Any,
    private val items: List<EmployeeDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
