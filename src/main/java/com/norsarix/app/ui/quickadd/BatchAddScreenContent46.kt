/*
 * Captures a batch shot, item and candidate lists, a portrait snapshot, an optional review, two
 * content lambdas, several callbacks, and an index and count. When invoked, it passes them in
 * declared order to batchAddScreenContent46, followed by the Composer and Int it receives.
 */
package com.norsarix.app.ui.quickadd

import androidx.compose.runtime.Composer
import com.norsarix.app.batch.BatchShot
import com.norsarix.app.portrait.PortraitSnapshot

private class BatchAddScreenContent46(
    private val shot: BatchShot?,
    private val items: List<*>,
    private val candidates: List<*>,
    private val snapshot: PortraitSnapshot,
    private val review: BatchItemReview?,
    private val content: Function2<*, *, *>,
    private val onCancel: Function0<*>, private val onSave: Function0<*>,
    private val onSkip: Function0<*>, private val onRetake: Function0<*>,
    private val onDismiss: Function0<*>, private val onDelete: Function0<*>,
    private val content2: Function2<*, *, *>,
    private val onPick: Function1<*, *>, private val onEdit: Function1<*, *>,
    private val onRemove: Function1<*, *>, private val onSelect: Function1<*, *>,
    private val index: Int, private val count: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // onDelete sits between onDismiss and content2. Adding, removing or reordering a field
        // needs the same change in this argument list, because several neighbouring fields share a
        // type.
        batchAddScreenContent46(this.shot, this.items, this.candidates, this.snapshot, this.review, this.content, this.onCancel, this.onSave, this.onSkip, this.onRetake, this.onDismiss, this.onDelete, this.content2, this.onPick, this.onEdit, this.onRemove, this.onSelect, this.index, this.count, p1, p2)
    }

}
