/*
 * IllegalStateException whose message asks to review the correction again after Inventory changes.
 */
package com.norsarix.storage

class StaleCorrectionReview : IllegalStateException(
    "The Inventory changed. Review the Kind, Details and File in repairs again."
)
