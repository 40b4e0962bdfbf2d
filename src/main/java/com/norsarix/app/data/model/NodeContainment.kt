package com.norsarix.app.data.model

/**
 * Which kinds of items a node may contain.
 */
enum class NodeContainment {
    /** Any kind. */
    AnyKind,
    /** No kinds. */
    NoKinds,
    /** Only selected kinds. */
    SelectedKinds,
}
