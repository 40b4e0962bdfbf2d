/*
 * IllegalStateException whose message asks to review selection and destination after Inventory
 * changes.
 */
package com.norsarix.storage

class StaleMoveReview : IllegalStateException(
    "The Inventory changed. Review the selection and destination again."
)
