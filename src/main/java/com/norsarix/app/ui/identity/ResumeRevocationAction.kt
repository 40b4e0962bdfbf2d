/*
 * Wraps a bound reference to the view model's resumeRevocation as a no-argument function that
 * calls it on the receiver given at construction.
 */
package com.norsarix.app.ui.identity

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResumeRevocationAction(
    receiver: IdentitySettingsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    IdentitySettingsViewModel::class.java,
    "resumeRevocation",
    "resumeRevocation()V",
    0,
), () -> Any? {
    override fun invoke() {
        (this.receiver as IdentitySettingsViewModel).resumeRevocation()
    }
}
