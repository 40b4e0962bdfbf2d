/*
 * Holds a batch snapshot, a label, six click callbacks, one change callback and a flags int. On
 * invoke, it hands them unchanged to batchAddScreenContent3, followed by the received Composer and
 * Int.
 */
package com.norsarix.app.ui.quickadd

import androidx.compose.runtime.Composer
import com.norsarix.app.batch.BatchSnapshot

private class BatchAddScreenContent3(
    private val snapshot: BatchSnapshot,
    private val label: String,
    private val onClick1: Function0<*>,
    private val onClick2: Function0<*>, private val onChange: Function1<*, *>,
    private val onClick3: Function0<*>, private val onClick4: Function0<*>,
    private val onClick5: Function0<*>, private val onClick6: Function0<*>,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The six Function0 callbacks are passed by position, so their order here must match the
        // target's parameters.
        batchAddScreenContent3(this.snapshot, this.label, this.onClick1, this.onClick2, this.onChange, this.onClick3, this.onClick4, this.onClick5, this.onClick6, this.flags, p1, p2)
    }

}
