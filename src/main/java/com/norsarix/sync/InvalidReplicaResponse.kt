/*
 * Signals an unusable cloud inventory response; call maps it to ProviderUnavailable.
 */
package com.norsarix.sync

class InvalidReplicaResponse : IllegalArgumentException("Invalid cloud Inventory response")
