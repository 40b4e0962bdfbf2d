@file:JvmName("TelemetryEndpointKt")

package com.norsarix.app.telemetry

import okhttp3.Response

/** Only HTTP 204 counts as accepted; any other response is retried. */
internal fun uploadResult(response: Response): TelemetryUploadResult =
    if (response.code == 204) TelemetryUploadResult.Accepted else TelemetryUploadResult.Retry
