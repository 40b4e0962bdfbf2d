/*
 * Each sign-in method carries the connection name string it maps to.
 */
package com.norsarix.identity

enum class SignInMethod(val connection: String) {
    Google("google-oauth2"),
    EmailOtp("email"),
    EmailPassword("Username-Password-Authentication"),
}
