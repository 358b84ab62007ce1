/*
 * Checks that ScanBounds reads the corner points of either parcel type (ShapeParcel for kind 24,
 * ScanParcel for the others). It derives the bounding box from those points, and has neither box
 * nor corners when the points are null.
 */
package app.scan.geometry

import android.graphics.Point
import android.graphics.Rect
import detection.Detection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parcels.ScanParcel
import parcels.ShapeParcel

@RunWith(RobolectricTestRunner::class)
class ScanBoundsTest {
    @Test
    fun shapeAndScanDetectionsGiveTheirBoxAndCorners() {
        val corners = arrayOf(Point(1, 5), Point(4, 2), Point(3, 7))
        for (detection in listOf(Detection(24, ShapeParcel(corners)), Detection(1, ScanParcel(corners)))) {
            val bounds = ScanBounds(detection)
            // The box spans the extreme coordinates: x from 1 to 4 and y from 2 to 7 across (1,5),
            // (4,2) and (3,7). The corners array is the same instance that was passed in.
            assertEquals(Rect(1, 2, 4, 7), bounds.boundingBox)
            assertSame(corners, bounds.corners)
        }
    }

    @Test
    fun aDetectionWithoutCornersHasNoBounds() {
        for (detection in listOf(Detection(24, ShapeParcel(null)), Detection(3, ScanParcel(null)))) {
            val bounds = ScanBounds(detection)
            assertNull(bounds.boundingBox)
            assertNull(bounds.corners)
        }
    }
}
