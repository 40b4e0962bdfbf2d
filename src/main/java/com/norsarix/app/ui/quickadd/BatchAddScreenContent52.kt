/*
 * Stores inventory photo inputs, a batch snapshot, a label, several callbacks and a flags int. On
 * invoke, it forwards them in declared order to batchAddScreenContent52, followed by the Composer
 * and Int it receives.
 */
package com.norsarix.app.ui.quickadd

import androidx.compose.runtime.Composer
import com.norsarix.app.batch.BatchSnapshot
import com.norsarix.app.portrait.InventoryPhotoInputs

private class BatchAddScreenContent52(
    private val inputs: InventoryPhotoInputs,
    private val snapshot: BatchSnapshot,
    private val label: String,
    private val onClick1: Function0<*>, private val onChange: Function1<*, *>,
    private val onClick2: Function0<*>, private val onClick3: Function0<*>,
    private val onClick4: Function0<*>, private val onClick5: Function0<*>,
    private val onClick6: Function0<*>, private val flags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Nothing is computed here, and p1 and p2 pass through untouched.
        batchAddScreenContent52(this.inputs, this.snapshot, this.label, this.onClick1, this.onChange, this.onClick2, this.onClick3, this.onClick4, this.onClick5, this.onClick6, this.flags, p1, p2)
    }

}
