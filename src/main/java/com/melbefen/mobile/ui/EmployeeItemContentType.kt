/*
 * Adapts a per-employee content-type function into a lookup by list position for list rendering.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.EmployeeDto

internal class EmployeeItemContentType(
    private val contentType: (EmployeeDto) -> Any?,
    private val items: List<EmployeeDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
