package com.norsarix.reconciliation

/** A definition's identity. Opaque; no validation. */
@JvmInline value class DefinitionId(val value: String)
