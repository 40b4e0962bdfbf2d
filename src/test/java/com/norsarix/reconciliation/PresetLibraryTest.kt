/*
 * Checks PresetLibrary's revision rule. A write applies only when its previous revision matches
 * the current record's, and otherwise yields a Conflict that carries the current record. Requests
 * and receipts are sent through PresetCodec, so the test also covers encoding and decoding.
 */
package com.norsarix.reconciliation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PresetLibraryTest {
    private val content = PresetContent("My workshop", Setups.readSetup(starter("workshop")))

    /**
     * Every request targets the same preset, hex(9). It is encoded and decoded before use, so
     * apply only sees what survives the codec.
     */
    private fun request(id: Int, previous: Int?, change: PresetChange) = PresetCodec.request(PresetCodec.encode(
        PresetRequest(PresetWriteId(hex(id)), PresetId(hex(9)), previous?.let { PresetWriteId(hex(it)) }, change),
    ))

    @Test fun appliesOnTheRevisionItSawAndConflictsOtherwise() {
        // With no current record and no previous revision, a Put is applied.
        val created = PresetLibrary.apply(null, request(1, null, PresetChange.Put(content))) as PresetReceipt.Applied
        // The new record's revision is the applying write's id.
        assertEquals(PresetWriteId(hex(1)), created.record.revision)
        assertEquals(content, created.record.content)
        // The delete names revision 1 as previous, which matches, and leaves a record whose
        // content is null.
        val deleted = PresetLibrary.apply(created.record, request(2, 1, PresetChange.Delete)) as PresetReceipt.Applied
        assertNull(deleted.record.content)
        // A second creation that never saw the first one conflicts and carries the current record.
        val conflict = PresetLibrary.apply(created.record, request(3, null, PresetChange.Put(content)))
        // The conflict carries the created record as the current one, not the deleted record.
        assertEquals(PresetReceipt.Conflict(created.record), conflict)
        // The conflict receipt decodes back to an equal value after encoding.
        assertEquals(conflict, PresetCodec.receipt(PresetCodec.encode(conflict)))
    }
}
