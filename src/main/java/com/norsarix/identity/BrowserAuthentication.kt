/*
 * Browser sign-in contract. The default loginWithEmail ignores the email and runs an EmailOtp
 * login; Auth0Android overrides it to pass a hint.
 */
package com.norsarix.identity

import android.app.Activity

interface BrowserAuthentication {
    suspend fun login(activity: Activity, method: SignInMethod, nonce: String, requestRefresh: Boolean): LoginResult
    suspend fun loginWithEmail(activity: Activity, email: String, nonce: String, requestRefresh: Boolean): LoginResult =
        login(activity, SignInMethod.EmailOtp, nonce, requestRefresh)
}
