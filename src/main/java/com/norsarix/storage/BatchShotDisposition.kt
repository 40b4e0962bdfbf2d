package com.norsarix.storage

/** Batch drafts keep this exact JSON envelope, with no v/version key. */
enum class BatchShotDisposition { Retained, Discarded }
