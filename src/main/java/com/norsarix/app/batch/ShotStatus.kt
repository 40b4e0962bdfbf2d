/*
 * Lists the states a shot can take, each paired with the lowercase string it is stored and read
 * as.
 */
package com.norsarix.app.batch

enum class ShotStatus(val wireName: String) {
    Looking("looking"),
    Ready("ready"),
    Error("error"),
    Saving("saving"),
    Saved("saved"),
    Discarded("discarded");

    companion object {
        /**
         * Needs an exact match, so any other string, including a different case, throws.
         */
        fun decode(value: String): ShotStatus =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("Unknown Shot status")
    }
}
