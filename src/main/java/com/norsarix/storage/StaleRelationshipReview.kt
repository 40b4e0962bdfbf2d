/*
 * IllegalStateException whose message asks to review relationships and locations after Inventory
 * changes.
 */
package com.norsarix.storage

class StaleRelationshipReview : IllegalStateException(
    "The Inventory changed. Review these relationships and locations again."
)
