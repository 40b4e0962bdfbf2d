package com.norsarix.app.ui.identity

/**
 * Loading is FirstScreenState's default step; reordering entries changes their ordinals.
 */
enum class FirstScreenStep {
    Loading, Erasing, Welcome, Email, LocalWarning, Recovery, LocalReview, IdentityChoice, Inventories;

    /** The card's title; steps drawn by FirstScreenBody carry their own heading and have none. */
    fun getTitle(): String = when (this) {
        Email -> "Sign in with email"
        LocalWarning -> "Local data"
        else -> ""
    }
}
