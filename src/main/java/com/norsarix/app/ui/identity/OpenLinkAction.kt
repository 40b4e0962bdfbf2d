/*
 * Wraps a bound reference to the view model's openLink as a no-argument function that calls it on
 * the stored receiver.
 */
package com.norsarix.app.ui.identity

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenLinkAction(
    receiver: IdentitySettingsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    IdentitySettingsViewModel::class.java,
    "openLink",
    "openLink()V",
    0,
), () -> Any? {
    override fun invoke() {
        (this.receiver as IdentitySettingsViewModel).openLink()
    }
}
