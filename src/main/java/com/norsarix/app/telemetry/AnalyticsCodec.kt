/*
 * Turns an AnalyticsEvent into a two-field JSON object: the event subtype picks a kind tag, and
 * its enum value is mapped to a fixed snake_case string. Every when here is an exhaustive
 * expression over a sealed interface or an enum, so adding an event subtype or enum constant fails
 * to compile until it gets a branch. The strings are written out rather than taken from enum
 * names, so renaming a constant leaves the emitted text unchanged.
 */
package com.norsarix.app.telemetry

import com.google.gson.JsonObject

object AnalyticsCodec {
    fun encode(event: AnalyticsEvent): JsonObject {
        // For example, Funnel(ADD_CONFIRMED) yields the pair ("funnel", "add_confirmed"), which is
        // destructured into kind and value.
        val (kind, value) = when (event) {
            is AnalyticsEvent.Screen -> "screen" to screen(event.value)
            is AnalyticsEvent.AddMethod -> "add_method" to addMethod(event.value)
            is AnalyticsEvent.Funnel -> "funnel" to funnel(event.value)
            is AnalyticsEvent.SignInState -> "sign_in_state" to signIn(event.value)
        }
        // The result always has exactly these two string properties, {"kind": ..., "value": ...},
        // because each event carries nothing but its enum value.
        return JsonObject().apply {
            addProperty("kind", kind)
            addProperty("value", value)
        }
    }

    private fun screen(value: AnalyticsScreen) = when (value) {
        AnalyticsScreen.FIRST_SCREEN -> "first_screen"
        AnalyticsScreen.EMAIL -> "email"
        AnalyticsScreen.INVENTORIES -> "inventories"
        AnalyticsScreen.INVENTORY_CONNECTION -> "inventory_connection"
        AnalyticsScreen.BROWSE -> "browse"
        AnalyticsScreen.ITEM_DETAILS -> "item_details"
        AnalyticsScreen.ITEM_EDITOR -> "item_editor"
        AnalyticsScreen.DETAILS -> "details"
        AnalyticsScreen.SETTINGS -> "settings"
        AnalyticsScreen.IDENTITY_SETTINGS -> "identity_settings"
        AnalyticsScreen.PRESET_LIBRARY -> "preset_library"
        AnalyticsScreen.INVENTORY_SETUP -> "inventory_setup"
        AnalyticsScreen.OWNERS -> "owners"
        AnalyticsScreen.SYNC_ACTIVITY -> "sync_activity"
        // quick_add is also emitted under add_method, so only the kind field tells a screen apart
        // from an add method.
        AnalyticsScreen.QUICK_ADD -> "quick_add"
        AnalyticsScreen.INVENTORIZE -> "inventorize"
        AnalyticsScreen.BATCH -> "batch"
        AnalyticsScreen.RETAINED_ADDS -> "retained_adds"
        AnalyticsScreen.RETAINED_ADD -> "retained_add"
    }

    private fun addMethod(value: AnalyticsAddMethod) = when (value) {
        AnalyticsAddMethod.MANUAL -> "manual"
        AnalyticsAddMethod.PHOTOGRAPH -> "photograph"
        AnalyticsAddMethod.GALLERY -> "gallery"
        AnalyticsAddMethod.QUICK_ADD -> "quick_add"
        AnalyticsAddMethod.INVENTORIZE -> "inventorize"
        AnalyticsAddMethod.BATCH -> "batch"
    }

    private fun funnel(value: AnalyticsFunnelStep) = when (value) {
        AnalyticsFunnelStep.SIGN_IN_STARTED -> "sign_in_started"
        AnalyticsFunnelStep.SIGN_IN_COMPLETED -> "sign_in_completed"
        AnalyticsFunnelStep.SIGN_IN_CANCELLED -> "sign_in_cancelled"
        AnalyticsFunnelStep.ADD_STARTED -> "add_started"
        AnalyticsFunnelStep.ADD_CONFIRMED -> "add_confirmed"
        AnalyticsFunnelStep.ADD_CANCELLED -> "add_cancelled"
        AnalyticsFunnelStep.CONNECTION_STARTED -> "connection_started"
        AnalyticsFunnelStep.CONNECTION_COMPLETED -> "connection_completed"
        AnalyticsFunnelStep.CONNECTION_CANCELLED -> "connection_cancelled"
    }

    /**
     * Only a state label is produced here; nothing identifying the person is encoded.
     */
    private fun signIn(value: AnalyticsSignInState) = when (value) {
        AnalyticsSignInState.LOCAL_ONLY -> "local_only"
        AnalyticsSignInState.SIGNED_IN -> "signed_in"
        AnalyticsSignInState.RENEWAL_REQUIRED -> "renewal_required"
        AnalyticsSignInState.PERSON_DELETED -> "person_deleted"
    }
}
