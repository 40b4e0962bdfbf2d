/*
 * Gives the three date granularities, each with a wire name, a label, a format and the text length
 * for that format.
 */
package com.norsarix.app.ui.editor

import com.norsarix.app.ai.RetainedDetailValue

enum class DatePrecision(val wireName: String, val label: String, val format: String, val length: Int) {
    Day("day", "Day", "YYYY-MM-DD", 10),
    Month("month", "Month", "YYYY-MM", 7),
    Year("year", "Year", "YYYY", 4);

    companion object {
        // Precision is inferred from the length of the stored date text.
        fun forValue(value: RetainedDetailValue?): DatePrecision = when ((value as? RetainedDetailValue.Date)?.date?.length) {
            // Any other length, and any value that isn't a Date, falls back to Day.
            4 -> Year
            7 -> Month
            else -> Day
        }
    }
}
