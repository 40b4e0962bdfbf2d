package com.norsarix.reconciliation

/** A matched range in searched text, start inclusive and end exclusive, in code points. */
data class TextSpan(val start: Int, val end: Int)
