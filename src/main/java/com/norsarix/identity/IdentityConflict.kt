package com.norsarix.identity

/**
 * The cloud answered 409, or the sign-in no longer matches the identity it started with.
 */
class IdentityConflict : Exception("This identity conflicts with the pending sign-in or Person.")
