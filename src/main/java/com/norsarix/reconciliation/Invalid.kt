package com.norsarix.reconciliation

/** A stable rejection code. */
class Invalid(val code: String) : IllegalArgumentException(code)
