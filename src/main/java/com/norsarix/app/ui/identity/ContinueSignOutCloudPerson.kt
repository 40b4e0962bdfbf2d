/*
 * Reports whether the local store marks this cloud person as signed out.
 */
package com.norsarix.app.ui.identity

import com.norsarix.storage.cloudPersonSignedOut

internal fun IdentitySettingsViewModel.isCloudPersonSignedOut(person: String): Boolean {
    return local.store.cloudPersonSignedOut(person)
}
