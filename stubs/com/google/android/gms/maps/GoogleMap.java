// Stand-in for the Google Maps SDK (play-services-maps): the real map draws inside Google Play
// services, which is not on these machines. This one draws nothing; it keeps the markers, lines,
// polygons and tile overlays it is given, the listeners, the info window adapter, the camera and
// the map type, asks the tile overlays for the tile under the camera, and works out the visible
// region with Web Mercator from the camera and view size.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
    public interface OnGroundOverlayClickListener { void onGroundOverlayClick(GroundOverlay overlay); }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        requestTiles();
        return overlay;
    }

    /** Called by a removed object: it leaves the map's lists. */
    public void removeShape(Object shape) {
        markers.remove(shape);
        polylines.remove(shape);
        polygons.remove(shape);
        tileOverlays.remove(shape);
    }

    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
    public List<Polyline> getPolylines() { return Collections.unmodifiableList(polylines); }
    public List<Polygon> getPolygons() { return Collections.unmodifiableList(polygons); }
    public List<TileOverlay> getTileOverlays() { return Collections.unmodifiableList(tileOverlays); }

    public int getMapType() { return mapType; }
    public void setMapType(int mapType) { this.mapType = mapType; }

    public CameraPosition getCameraPosition() { return camera; }
    /**
     * The zoom is stored as given, while the SDK clamps it to the map's minimum and maximum zoom
     * levels.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(this);
        requestTiles();
    }

    /** Asks each tile overlay for the tile under the camera, as the map does when it shows a place. */
    private void requestTiles() {
        // The SDK asks tile providers for every visible tile, off the main thread; this stub asks
        // for only the one tile under the camera, at once, on the calling thread.
        int zoom = (int) camera.zoom;
        int n = 1 << zoom;
        int x = Math.min(n - 1, (int) Math.floor((camera.target.longitude + 180.0) / 360.0 * n));
        int y = Math.min(n - 1, (int) Math.floor(mercatorY(camera.target.latitude) * n));
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            overlay.getTileProvider().getTile(x, y, zoom);
        }
    }
    /**
     * The SDK animates over time; here the camera jumps at once, as with moveCamera.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** Renders the marker's window through the adapter, as the map does when a window opens. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindowView = null;
        if (marker != null && infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) infoWindowView = infoWindowAdapter.getInfoContents(marker);
        }
    }
    public Marker getInfoWindowMarker() { return infoWindowMarker; }
    public View getInfoWindowView() { return infoWindowView; }

    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    /**
     * This stub only stores the listeners and never calls them itself, while the SDK calls them on
     * user taps, drags and clicks.
     */
    public OnMapClickListener getOnMapClickListener() { return onMapClickListener; }
    public void setOnMapClickListener(OnMapClickListener l) { onMapClickListener = l; }
    public OnMapLongClickListener getOnMapLongClickListener() { return onMapLongClickListener; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { onMapLongClickListener = l; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return onInfoWindowClickListener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { onInfoWindowClickListener = l; }
    public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { onMarkerClickListener = l; }
    public OnMarkerDragListener getOnMarkerDragListener() { return onMarkerDragListener; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { onMarkerDragListener = l; }
    public OnPolylineClickListener getOnPolylineClickListener() { return onPolylineClickListener; }
    public void setOnPolylineClickListener(OnPolylineClickListener l) { onPolylineClickListener = l; }
    public OnPolygonClickListener getOnPolygonClickListener() { return onPolygonClickListener; }
    public void setOnPolygonClickListener(OnPolygonClickListener l) { onPolygonClickListener = l; }
    public OnGroundOverlayClickListener getOnGroundOverlayClickListener() { return onGroundOverlayClickListener; }
    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener l) { onGroundOverlayClickListener = l; }

    /**
     * This Projection offers only the visible region, unlike the SDK's, which also converts
     * between screen points and LatLng values.
     */
    public Projection getProjection() {
        double world = worldSize(camera.zoom);
        double cx = (camera.target.longitude + 180.0) / 360.0 * world;
        double cy = mercatorY(camera.target.latitude) * world;
        double halfW = Math.min(width() / 2.0, world / 2.0);
        double halfH = height() / 2.0;
        LatLng sw = new LatLng(latitudeAt((cy + halfH) / world), (cx - halfW) / world * 360.0 - 180.0);
        LatLng ne = new LatLng(latitudeAt((cy - halfH) / world), (cx + halfW) / world * 360.0 - 180.0);
        return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
    }

    /** The zoom at which the bounds just fill the view less the padding. */
    float zoomToFit(LatLngBounds bounds, int padding) {
        double east = bounds.northeast.longitude;
        if (east < bounds.southwest.longitude) east += 360.0;
        double spanX = Math.max((east - bounds.southwest.longitude) / 360.0, 1e-9);
        double spanY = Math.max(mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude), 1e-9);
        double fit = Math.min((width() - 2.0 * padding) / spanX, (height() - 2.0 * padding) / spanY);
        return (float) Math.max(0.0, Math.log(fit / worldSize(0)) / Math.log(2));
    }

    private double worldSize(float zoom) {
        return 256.0 * metrics().density * Math.pow(2, zoom);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    private static double latitudeAt(double y) {
        y = Math.max(0.0, Math.min(1.0, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    // a view not laid out yet measures as the screen
    private int width() { return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels; }
    private int height() { return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels; }
    private DisplayMetrics metrics() { return view.getResources().getDisplayMetrics(); }
}
