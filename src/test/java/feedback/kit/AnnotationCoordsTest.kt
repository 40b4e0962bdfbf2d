package feedback.kit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnnotationCoordsTest {
    // A square image letterboxed in a 1000x500 view is drawn 500x500 at left 250.
    private val fitted = AnnotationCoords.fittedImageRect(1000f, 500f, 2000, 2000)

    @Test
    fun dragOnLetterboxedImageBecomesClampedThousandthCoordinates() {
        assertEquals(FittedImageRect(250f, 0f, 500f, 500f), fitted)
        // Dragged up-left from the image's middle to past its corner.
        assertEquals(
            RegionAnnotation(0.0, 0.0, 500.0, 500.0, ""),
            AnnotationCoords.viewBoxToNormalized(500f, 250f, 100f, -20f, fitted),
        )
        assertNull(AnnotationCoords.viewBoxToNormalized(300f, 100f, 305f, 300f, fitted))
    }

    @Test
    fun resizePastOppositeEdgeFlipsAndKeepsMinimumSize() {
        val box = RegionAnnotation(100.0, 100.0, 200.0, 200.0, "note")
        assertEquals(RegionAnnotation(50.0, 100.0, 50.0, 200.0, "note"), AnnotationCoords.resize(box, SnipHandle.E, 50.0, 0.0))
        assertEquals(12.0, AnnotationCoords.resize(box, SnipHandle.S, 0.0, 100.0).h, 0.0)
    }
}
