/*
 * Wraps a bound reference to the view model's setName as a one-argument function that forwards the
 * given string to the stored receiver.
 */
package com.norsarix.app.ui.identity

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetNameAction(
    receiver: IdentitySettingsViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    IdentitySettingsViewModel::class.java,
    "setName",
    "setName(Ljava/lang/String;)V",
    0,
), (String) -> Any? {
    override fun invoke(name: String) {
        (this.receiver as IdentitySettingsViewModel).setName(name)
    }
}
