/*
 * Signals an unusable preset response as an IllegalArgumentException.
 */
package com.norsarix.sync

class InvalidPresetResponse : IllegalArgumentException("Invalid preset response. Saved changes are retained.")
