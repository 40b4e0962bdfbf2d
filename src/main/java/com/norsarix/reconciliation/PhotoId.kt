package com.norsarix.reconciliation

/** Domain id of one photo. */
@JvmInline
value class PhotoId(val value: String)
