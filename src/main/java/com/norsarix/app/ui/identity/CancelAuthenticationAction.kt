/*
 * Wraps a bound reference to the view model's cancelAuthentication as a no-argument function, so
 * invoking it calls that method on the stored receiver.
 */
package com.norsarix.app.ui.identity

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelAuthenticationAction(
    receiver: IdentitySettingsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    IdentitySettingsViewModel::class.java,
    "cancelAuthentication",
    "cancelAuthentication()V",
    0,
), () -> Any? {
    override fun invoke() {
        (this.receiver as IdentitySettingsViewModel).cancelAuthentication()
    }
}
