/*
 * Wraps a bound reference to the view model's openRevocation as a no-argument function that calls
 * it on the receiver given at construction.
 */
package com.norsarix.app.ui.identity

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenRevocationAction(
    receiver: IdentitySettingsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    IdentitySettingsViewModel::class.java,
    "openRevocation",
    "openRevocation()V",
    0,
), () -> Any? {
    override fun invoke() {
        (this.receiver as IdentitySettingsViewModel).openRevocation()
    }
}
