/*
 * Enumerates four kinds of cloud use, with no behavior attached here.
 */
package com.norsarix.identity

enum class CloudUse {
    ForegroundAction,
    BackgroundSync,
    LocalWork,
    Idle
}
