/*
 * Enum with three constants; each constant's ordinal follows its declaration order.
 */
package com.norsarix.app.data.model

enum class OnboardingChoice {
    ConnectLocal,
    DiscardLocal,
    SignInOnly
}
