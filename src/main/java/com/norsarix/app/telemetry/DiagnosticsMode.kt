/*
 * Names three diagnostics modes as an enum: Live, OnDevice and Off.
 */
package com.norsarix.app.telemetry

enum class DiagnosticsMode { Live, OnDevice, Off }
