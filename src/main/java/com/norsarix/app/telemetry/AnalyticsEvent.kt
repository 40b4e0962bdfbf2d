package com.norsarix.app.telemetry

/** Closed vocabulary for product analytics. Every branch contains only an enum. */
sealed interface AnalyticsEvent {
    /**
     * Each branch wraps one enum, so encoding can only emit fixed strings.
     */
    data class Screen(val value: AnalyticsScreen) : AnalyticsEvent
    data class AddMethod(val value: AnalyticsAddMethod) : AnalyticsEvent
    data class Funnel(val value: AnalyticsFunnelStep) : AnalyticsEvent
    data class SignInState(val value: AnalyticsSignInState) : AnalyticsEvent
}
