/*
 * Checks the map event dispatchers. Each installs itself on the map as the listener for one kind
 * of map object, only after the main looper runs. Each forwards an event only to the binding that
 * created and tracks that object; untracked objects reach no listener, and removal works only
 * through the owning binding.
 */
package app.listeners

import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class DispatchersTest {
    private lateinit var map: GoogleMap
    private val a = LatLng(-27.0, 153.0)
    private val b = LatLng(-27.1, 153.1)

    /**
     * Each test starts from reset shared state and a freshly started main screen's map.
     */
    @Before fun setUp() {
        TestSupport.reset()
        map = TestSupport.map(TestSupport.startMain())
    }

    @Test fun viewDispatcherRoutesMarkerEventsToTheOwningBinding() {
        val dispatcher = ViewDispatcher(map)
        // Before idle the dispatcher has not yet taken over as the adapter; after idle it holds
        // the adapter and all three marker listeners.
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
        val events = ArrayList<String>()
        owner.setClickListener { events += "info ${it.position}" }
        owner.setMarkerClickListener { events += "click"; true }
        owner.setDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) { events += "start" }
            override fun onMarkerDrag(marker: Marker) { events += "drag" }
            override fun onMarkerDragEnd(marker: Marker) { events += "end" }
        })
        // A marker created through the binding is both added to the map and tracked by it.
        val marker = owner.create(MarkerOptions().position(a))
        assertTrue(marker in map.markers)
        marker.showInfoWindow()
        assertSame(window, map.infoWindowView)
        // A marker added straight to the map is untracked, so no info window view is produced for
        // it.
        val untracked = map.addMarker(MarkerOptions().position(b))
        untracked.showInfoWindow()
        assertNull(map.infoWindowView)
        // Every event is fired for both markers, but only the tracked marker's five events are
        // recorded, in order.
        for (m in listOf(marker, untracked)) {
            map.onInfoWindowClickListener.onInfoWindowClick(m)
            map.onMarkerClickListener.onMarkerClick(m)
            map.onMarkerDragListener.run { onMarkerDragStart(m); onMarkerDrag(m); onMarkerDragEnd(m) }
        }
        assertEquals(listOf("info $a", "click", "start", "drag", "end"), events)
        // An untracked marker click returns false, leaving it unhandled.
        assertFalse(map.onMarkerClickListener.onMarkerClick(untracked))

        // A different binding cannot remove the marker, and the owner cannot remove an untracked
        // one, which stays on the map.
        assertFalse(dispatcher.create().remove(marker))
        assertFalse(owner.remove(untracked))
        assertTrue(untracked in map.markers)
        assertTrue(owner.remove(marker))
        assertFalse(marker in map.markers)
        // After removal the marker is no longer tracked, so it gets no info window view.
        marker.showInfoWindow()
        assertNull(map.infoWindowView)
    }

    @Test fun stateAndItemDispatchersTrackLinesAndAreasOfTheirBindings() {
        // Lines and areas use separate dispatchers, which become the polyline and polygon click
        // listeners once the looper has run.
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
        val tapped = ArrayList<Any>()
        lineOwner.setListener { tapped += it }
        areaOwner.setListener { tapped += it }
        // Taps are recorded in call order, so the area comes before the line.
        map.onPolygonClickListener.onPolygonClick(area)
        map.onPolylineClickListener.onPolylineClick(line)
        // an untracked line reaches no listener
        map.onPolylineClickListener.onPolylineClick(map.addPolyline(PolylineOptions().add(b, a)))
        assertEquals(listOf<Any>(area, line), tapped)

        // Fresh bindings cannot remove objects they did not create. The owners can, and a second
        // removal returns false.
        assertFalse(areas.create().remove(area))
        assertFalse(lines.create().remove(line))
        assertTrue(line in map.polylines && area in map.polygons)
        assertTrue(areaOwner.remove(area))
        assertTrue(lineOwner.remove(line))
        assertFalse(line in map.polylines || area in map.polygons)
        assertFalse(lineOwner.remove(line))
    }

    @Test fun clickDispatcherForwardsClicksOfTrackedOverlaysOnly() {
        // Only the overlay passed to track reaches the listener; an untracked overlay's click is
        // dropped.
        val dispatcher = ClickDispatcher(map)
        TestSupport.idle()
        assertSame(dispatcher, map.onGroundOverlayClickListener)
        val overlay = GroundOverlay(map)
        val clicked = ArrayList<GroundOverlay>()
        val owner = dispatcher.create().apply { setListener { clicked += it }; track(overlay) }
        map.onGroundOverlayClickListener.onGroundOverlayClick(overlay)
        map.onGroundOverlayClickListener.onGroundOverlayClick(GroundOverlay(map))
        assertEquals(listOf(overlay), clicked)
        // A binding that does not track the overlay cannot remove it; the owner can.
        assertFalse(dispatcher.create().remove(overlay))
        assertTrue(owner.remove(overlay))
    }
}
