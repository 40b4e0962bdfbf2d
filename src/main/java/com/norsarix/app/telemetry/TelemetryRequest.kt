/*
 * Pairs an OkHttp request with a function that turns its response into R.
 */
package com.norsarix.app.telemetry

import okhttp3.Request
import okhttp3.Response

data class TelemetryRequest<R>(val request: Request, val decode: (Response) -> R)
