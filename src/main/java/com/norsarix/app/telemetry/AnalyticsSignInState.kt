package com.norsarix.app.telemetry

/** Sign-in and renewal state. No identity fields. */
enum class AnalyticsSignInState { LOCAL_ONLY, SIGNED_IN, RENEWAL_REQUIRED, PERSON_DELETED }
