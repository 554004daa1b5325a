package com.melbefen.mobile.ui

import java.time.LocalDate

internal enum class DashPeriod(val pickerLabel: String, val longLabel: String) {
    M3("3 mesi", "ultimi 3 mesi"),
    M6("6 mesi", "ultimi 6 mesi"),
    M12("12 mesi", "ultimi 12 mesi"),
    YTD("Anno", "anno corrente");

    /** Numero di mesi inclusi nella finestra. */
    fun monthCount(now: LocalDate): Int = when (this) {
        // YTD counts months up to and including the current one, e.g. 5 in May.
        M3 -> 3; M6 -> 6; M12 -> 12; YTD -> maxOf(1, now.monthValue)
    }

    /** Data di inizio e data di fine della finestra. */
    fun range(now: LocalDate): Pair<LocalDate, LocalDate> = when (this) {
        // minusMonths clamps a missing day to the month's end: from 31 May, M3 starts on the last
        // day of February.
        M3 -> now.minusMonths(3) to now
        M6 -> now.minusMonths(6) to now
        M12 -> now.minusMonths(12) to now
        YTD -> LocalDate.of(now.year, 1, 1) to now
    }
}
