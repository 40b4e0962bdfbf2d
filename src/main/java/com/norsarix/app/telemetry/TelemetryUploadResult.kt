/*
 * Lists the two upload outcomes, Accepted and Retry.
 */
package com.norsarix.app.telemetry

enum class TelemetryUploadResult { Accepted, Retry }
