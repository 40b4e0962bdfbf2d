package com.norsarix.reconciliation

/** Opaque replica identifier. */
@JvmInline
value class ReplicaId(val value: String)
