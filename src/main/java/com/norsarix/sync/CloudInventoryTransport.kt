/*
 * Combines both transport contracts into one type, adding no members.
 */
package com.norsarix.sync

interface CloudInventoryTransport : ReplicaTransport, ConnectionTransport
