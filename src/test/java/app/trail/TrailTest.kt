/*
 * Tests the speed-coloured polylines of Trail, the split of long runs every 1000 points, and its
 * bounds checks against a view.
 */
package app.trail

import android.graphics.Color
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.trilobite.geologymapslibrary.TestSupport

@RunWith(RobolectricTestRunner::class)
class TrailTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun colourChangesAtTheInterpolatedWalkingSpeedPoint() {
        val trail = Trail(1)
        val points = listOf(LatLng(-35.0, 145.0), LatLng(-35.0, 145.001), LatLng(-35.0, 145.002), LatLng(-35.0, 145.003))
        // Walking pace at the first two points, then 5 m/s at the last two.
        for ((point, speed) in points.zip(listOf(1f, 1f, 5f, 5f))) trail.addPoint(point, speed)

        val lines = trail.buildPolylines(true)
        // Slow points draw green and fast ones magenta.
        assertEquals(listOf(Color.GREEN, Color.MAGENTA), lines.map { it.color })
        val join = lines[0].points.last()
        // The two lines share the interpolated join point.
        assertEquals(join, lines[1].points.first())
        // 2.778 m/s lies 0.4445 of the way from the 1 m/s point to the 5 m/s point
        assertEquals(145.001 + 0.4445 * 0.001, join.longitude, 1e-6)
        assertEquals(listOf(points[0], points[1]), lines[0].points.dropLast(1))
        assertEquals(listOf(points[2], points[3]), lines[1].points.drop(1))

        // a rebuild after more points redraws only from the last colour change
        trail.addPoint(LatLng(-35.0, 145.004), 5f)
        val rebuilt = trail.buildPolylines(true)
        assertEquals(2, rebuilt.size)
        // The redrawn last line holds the join and the three 5 m/s points.
        assertEquals(4, rebuilt[1].points.size)
    }

    @Test
    fun longRunsSplitEveryThousandPointsSharingTheJoin() {
        val trail = Trail(2)
        for (i in 0 until 2500) trail.addPoint(LatLng(-35.0, 145.0 + i * 1e-5), 1f)
        val lines = trail.buildPolylines(true)
        // 2500 points in runs of 1000 give three lines.
        assertEquals(3, lines.size)
        // Each of the two joins appears in both lines it links, adding 2 to the total.
        assertEquals(2500 + 2, lines.sumOf { it.points.size })
        assertEquals(lines[0].points.last(), lines[1].points.first())
        assertEquals(lines[1].points.last(), lines[2].points.first())
    }

    @Test
    fun boundsContainOnlyWhenAPointIsInView() {
        val trail = Trail(3)
        // an L round the corner of the view: the boxes overlap, no point is inside
        for (point in listOf(LatLng(-30.0, 140.0), LatLng(-30.0, 150.0), LatLng(-40.0, 150.0))) trail.addPoint(point, 1f)
        val view = LatLngBounds(LatLng(-39.0, 141.0), LatLng(-31.0, 149.0))
        assertEquals(LatLngBounds(LatLng(-40.0, 140.0), LatLng(-30.0, 150.0)), trail.computeBounds())
        assertTrue(trail.intersects(view))
        // The trail's box overlaps the view but no point lies in it, so intersects is true while
        // getBoundsContains is false.
        assertFalse(trail.getBoundsContains(view))
        assertFalse(trail.getBoundsContains(LatLngBounds(LatLng(10.0, 10.0), LatLng(20.0, 20.0))))
        trail.addPoint(LatLng(-35.0, 145.0), 1f)
        // A single point inside the view is enough.
        assertTrue(trail.getBoundsContains(view))
    }
}
