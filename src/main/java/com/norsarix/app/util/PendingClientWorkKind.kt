/*
 * The four kinds of client work that a PendingClientWork entry can describe.
 */
package com.norsarix.app.util

enum class PendingClientWorkKind {
    InventoryCreation,
    LocalClone,
    SignIn,
    InventoryConnection,
}
