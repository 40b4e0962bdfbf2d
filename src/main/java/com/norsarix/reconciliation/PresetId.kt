package com.norsarix.reconciliation

/** Identity of one personal preset; the same across all of its revisions. */
@JvmInline
value class PresetId(val value: String)
