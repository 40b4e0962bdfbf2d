/*
 * Exception with a fixed message asking for an update before this refresh can proceed.
 */
package com.norsarix.reconciliation

class PresetUpdateRequired : Exception("Update Inventor before refreshing this preset library.")
