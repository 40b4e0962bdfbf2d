/*
 * Binds one parent candidate to the pick callback, so each argument-free invoke calls onPick with
 * that same candidate.
 */
package com.norsarix.app.ui.quickadd

import com.norsarix.app.batch.ParentCandidate

private class BatchAddScreenParentPick(
    private val onPick: Function1<ParentCandidate, Unit>, private val parent: ParentCandidate
) : Function0<Unit> {
    override fun invoke() = this.onPick.invoke(this.parent)
}
