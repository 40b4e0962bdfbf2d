package com.norsarix.identity

/**
 * The identity provider could not be reached.
 */
class ProviderUnavailable : Exception("Identity provider is unavailable. Local work is still available.")
