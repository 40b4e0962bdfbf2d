/*
 * Each quantity has a fixed lowercase wireName string.
 */
package com.norsarix.reconciliation

enum class Quantity(val wireName: String) {
    Length("length"),
    Power("power"),
}
