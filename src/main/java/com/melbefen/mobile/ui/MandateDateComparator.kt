/*
 * Sorts mandates newest first; when parseDate returns null the date counts as LocalDate.MIN, so
 * those mandates sort last.
 */
package com.melbefen.mobile.ui

import com.melbefen.mobile.data.MandateDto
import java.time.LocalDate

internal class MandateDateComparator : Comparator<MandateDto> {
    override fun compare(a: MandateDto, b: MandateDto): Int {
        val da = parseDate(a.mandateDate) ?: LocalDate.MIN
        val db = parseDate(b.mandateDate) ?: LocalDate.MIN
        // Passing db before da reverses the natural order, giving descending dates.
        return compareValues(db, da)
    }
}
