package com.norsarix.storage

/** Reports that local work changed after it was confirmed for discarding. */
class LocalDiscardChanged : IllegalStateException("Local work changed after confirmation. Review it before discarding.")
