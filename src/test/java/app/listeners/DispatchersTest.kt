package app.listeners

import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solutions.trilobite.geologymapslibrary.TestSupport

/** The bindings' click, drag and polyline/polygon/overlay listeners have no setter, so only the info listener can be routed to. */
@RunWith(RobolectricTestRunner::class)
class DispatchersTest {
    private lateinit var map: GoogleMap
    private val a = LatLng(-27.0, 153.0)
    private val b = LatLng(-27.1, 153.1)

    @Before fun setUp() {
        TestSupport.reset()
        map = TestSupport.map(TestSupport.startMain())
    }

    @Test fun viewDispatcherRoutesInfoWindowsToTheOwningBinding() {
        val dispatcher = ViewDispatcher(map)
        assertNotSame(dispatcher, map.infoWindowAdapter)
        TestSupport.idle()
        assertSame(dispatcher, map.infoWindowAdapter)
        assertSame(dispatcher, map.onMarkerClickListener)
        assertSame(dispatcher, map.onInfoWindowClickListener)
        assertSame(dispatcher, map.onMarkerDragListener)

        val window = View(TestSupport.context)
        val owner = dispatcher.create().apply {
            setInfoListener(object : GoogleMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: Marker) = window
                override fun getInfoContents(marker: Marker): View? = null
            })
        }
        val marker = owner.create(MarkerOptions().position(a))
        assertTrue(marker in map.markers)
        marker.showInfoWindow()
        assertSame(window, map.infoWindowView)
        val untracked = map.addMarker(MarkerOptions().position(b))
        untracked.showInfoWindow()
        assertNull(map.infoWindowView)
        assertFalse(map.onMarkerClickListener.onMarkerClick(marker))

        assertFalse(dispatcher.create().remove(marker))
        assertFalse(owner.remove(untracked))
        assertTrue(untracked in map.markers)
        assertTrue(owner.remove(marker))
        assertFalse(marker in map.markers)
        marker.showInfoWindow()
        assertNull(map.infoWindowView)
    }

    @Test fun stateAndItemDispatchersTrackLinesAndAreasOfTheirBindings() {
        val lines = StateDispatcher(map)
        val areas = ItemDispatcher(map)
        TestSupport.idle()
        assertSame(lines, map.onPolylineClickListener)
        assertSame(areas, map.onPolygonClickListener)

        val lineOwner = lines.create()
        val areaOwner = areas.create()
        val line = lineOwner.create(PolylineOptions().add(a, b))
        val area = areaOwner.create(PolygonOptions().addAll(listOf(a, b, LatLng(-27.2, 153.0))))
        assertTrue(line in map.polylines && area in map.polygons)
        // taps on tracked and untracked shapes reach no listener and change nothing
        map.onPolygonClickListener.onPolygonClick(area)
        map.onPolylineClickListener.onPolylineClick(line)
        map.onPolylineClickListener.onPolylineClick(map.addPolyline(PolylineOptions().add(b, a)))

        assertFalse(areas.create().remove(area))
        assertFalse(lines.create().remove(line))
        assertTrue(line in map.polylines && area in map.polygons)
        assertTrue(areaOwner.remove(area))
        assertTrue(lineOwner.remove(line))
        assertFalse(line in map.polylines || area in map.polygons)
        assertFalse(lineOwner.remove(line))
    }

    @Test fun clickDispatcherRegistersAndLeavesUntrackedOverlaysAlone() {
        val dispatcher = ClickDispatcher(map)
        TestSupport.idle()
        assertSame(dispatcher, map.onGroundOverlayClickListener)
        val overlay = GroundOverlay(map)
        map.onGroundOverlayClickListener.onGroundOverlayClick(overlay)
        assertFalse(dispatcher.create().remove(overlay))
    }
}
