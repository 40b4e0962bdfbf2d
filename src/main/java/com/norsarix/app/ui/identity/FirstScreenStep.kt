package com.norsarix.app.ui.identity

/**
 * Loading is FirstScreenState's default step; reordering entries changes their ordinals.
 */
enum class FirstScreenStep {
    Loading, Erasing, Welcome, Email, LocalWarning, Recovery, LocalReview, IdentityChoice, Inventories
}
