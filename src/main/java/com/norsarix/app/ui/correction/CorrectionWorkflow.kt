package com.norsarix.app.ui.correction

/**
 * Draft, proposals, review, filing and error come back null, and busy false.
 */
internal fun CorrectionRecoveryState.toState() =
    CorrectionState(
        handle = handle,
        page = page,
        itemId = itemId,
        detailId = detailId,
        kindGroup = kindGroup,
    )

internal fun CorrectionState.toRecovery() =
    CorrectionRecoveryState(
        handle = handle,
        page = page,
        itemId = itemId,
        detailId = detailId,
        kindGroup = kindGroup,
    )
