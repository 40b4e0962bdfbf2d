/*
 * Removes a pending first sign-in from preferences, if there is one.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.PendingFirstSignIn
import com.norsarix.app.util.PreferencesManager

suspend fun cancelPendingFirstSignIn(
    preferences: PreferencesManager,
    pending: PendingFirstSignIn?,
) {
    // A null pending value does nothing.
    if (pending != null) {
        preferences.cancelFirstSignIn(pending)
    }
}
