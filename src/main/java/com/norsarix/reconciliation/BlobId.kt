package com.norsarix.reconciliation

/** The identity of a blob. */
@JvmInline
public value class BlobId(public val value: String)
