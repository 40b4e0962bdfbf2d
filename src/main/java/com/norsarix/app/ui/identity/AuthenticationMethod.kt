/*
 * Exposes one sign-in method lookup both as a BoundIdentity extension and as a plain function that
 * delegates to it.
 */
@file:JvmName("IdentitySettingsViewModelKt")

package com.norsarix.app.ui.identity

import com.norsarix.identity.BoundIdentity
import com.norsarix.identity.SignInMethod

fun BoundIdentity.authenticationMethod(): SignInMethod? = authenticationMethod(subject)

@JvmName("authenticationMethodOfIdentity")
fun authenticationMethod(identity: BoundIdentity): SignInMethod? = identity.authenticationMethod()
