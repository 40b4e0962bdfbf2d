/*
 * Wraps a bound reference to the view model's openSignOut as a no-argument function that calls it
 * on the stored receiver.
 */
package com.norsarix.app.ui.identity

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenSignOutAction(
    receiver: IdentitySettingsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    IdentitySettingsViewModel::class.java,
    "openSignOut",
    "openSignOut()V",
    0,
), () -> Any? {
    override fun invoke() {
        (this.receiver as IdentitySettingsViewModel).openSignOut()
    }
}
