package com.norsarix.app.ui.identity

import com.norsarix.identity.PersonProfile

/** State rendered by the identity settings screen. */
data class IdentitySettingsState(
    val busy: Boolean = false,
    val profile: PersonProfile? = null,
    val editing: Boolean = false,
    val draftName: String = "",
    val error: String? = null,
    val localOnly: Boolean = false,
    val personId: String? = null,
    val canAuthenticate: Boolean = false,
    val pendingRenewal: Boolean = false,
    val revocation: RevocationStep = RevocationStep.None,
    val notice: String? = null,
    /** An account link is in progress. */
    val linking: Boolean = false,
    /** The account under unlink review, if any. */
    val unlinking: UnlinkReview? = null,
    /** The sign-out under review, if any. */
    val signOut: SignOutReview? = null,
    /** Whether the sign-out data-loss confirmation is shown. */
    val confirmSignOutLoss: Boolean = false,
)
