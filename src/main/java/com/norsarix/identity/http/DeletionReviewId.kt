/*
 * Review identifier wrapper; construction throws IllegalArgumentException unless validIdentifier
 * accepts the value.
 */
package com.norsarix.identity.http

@JvmInline
internal value class DeletionReviewId(val value: String) { init { require(validIdentifier(value)) } }
