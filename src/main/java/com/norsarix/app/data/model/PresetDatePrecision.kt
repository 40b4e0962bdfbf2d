/*
 * Enumerates the three date granularities a preset can hold: day, month, year.
 */
package com.norsarix.app.data.model

enum class PresetDatePrecision { Day, Month, Year }
