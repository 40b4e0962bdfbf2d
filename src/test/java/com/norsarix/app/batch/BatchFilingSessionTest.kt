/*
 * A plain JUnit test of BatchFilingSession, driven through apply with BatchActions, where each
 * apply returns the session's new state. legalParents and rankParents choose the parent that the
 * session then records.
 */
package com.norsarix.app.batch

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class BatchFilingSessionTest {
    /**
     * The last argument is the set of kinds a candidate may hold, which legalParents filters on in
     * this test.
     */
    private val garage = ParentCandidate("g", "Garage", "Room", "Garage", 1, setOf("tool", "box"))
    private val parents = listOf(
        ParentCandidate(null, "Home", "", "Home", 0, setOf("room")),
        garage,
        ParentCandidate("s", "Shelf", "Shelf", "Garage / Shelf", 2, setOf("box")),
        ParentCandidate("t", "Toolbox", "Box", "Garage / Shelf / Toolbox", 3, setOf("tool")),
    )

    @Test fun shotIsFiledUnderALegalParentAndTheBatchLeavesNamingIt() {
        val session = BatchFilingSession("s", "Shelf")
        session.apply(BatchAction.SetStartingPlace("s", "Shelf", "Garage / Shelf"))
        session.apply(BatchAction.Capture("1", File("1.jpg")))
        session.apply(BatchAction.Done)
        // The suggestion's kind is "tool", and the shot starts under the starting place, Garage /
        // Shelf.
        val ready = session.apply(BatchAction.AnalysisReady("1", listOf(BatchSuggestion("Hammer", "tool", null, null, "", null)))).shots.single()
        assertEquals("Garage / Shelf", ready.parentPath)

        // The picker offers only parents that may hold a tool, best match first.
        val legal = legalParents(ready.typeId, parents)
        // Home holds only rooms and Shelf only boxes, so Garage and Toolbox remain, in list order.
        assertEquals(listOf(garage, parents[3]), legal)
        // The query "tbox" ranks Toolbox first.
        val chosen = rankParents("tbox", legal).first()
        session.apply(BatchAction.SetPlace("1", chosen.id, chosen.path))
        session.apply(BatchAction.Approve("1"))
        assertEquals("Added to Toolbox", session.apply(BatchAction.SaveSucceeded("1")).notice)

        // A second Done, with every shot saved, lets the batch leave and sums up the saved shots.
        val left = session.apply(BatchAction.Done)
        assertEquals(true, left.shouldLeave)
        assertEquals("Added 1 item to Toolbox.", left.leaveMessage)
        assertEquals("t", left.shots.single().parentId)
    }
}
