/*
 * Exception signalling that the local Inventory needs review before sign-in.
 */
package com.norsarix.app.data.repository

class LocalInventoryReviewRequired :
    IllegalStateException("Review the local Inventory before signing in.")
