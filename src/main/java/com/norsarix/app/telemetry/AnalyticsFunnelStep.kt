/*
 * Start, completed and cancelled milestones for the sign-in, add and connection flows, encoded by
 * AnalyticsCodec.
 */
package com.norsarix.app.telemetry

/** High-level lifecycle milestones. */
enum class AnalyticsFunnelStep {
    SIGN_IN_STARTED, SIGN_IN_COMPLETED, SIGN_IN_CANCELLED,
    ADD_STARTED, ADD_CONFIRMED, ADD_CANCELLED,
    CONNECTION_STARTED, CONNECTION_COMPLETED, CONNECTION_CANCELLED
}
