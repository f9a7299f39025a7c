/*
 * Creates markers on a GoogleMap and routes each marker's click, drag, info-window click and
 * info-window content callbacks to the binding that created it. register() installs this one
 * object as the map's three listeners and its info-window adapter, replacing whatever the map had.
 * Each callback looks the marker up in the shared byObject map and calls the matching listener of
 * that binding. A binding sets each of its four listeners independently; any left null falls back
 * to the map's default handling.
 */
package app.listeners;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ViewDispatcher extends KeyedDispatcher<Marker, ViewDispatcher.ViewBinding> implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.InfoWindowAdapter {
  public ViewDispatcher(GoogleMap map) {
    super(map);
  }
  
  @Override
  public View getInfoContents(Marker marker) {
    // Returning null lets the map use its default info window contents.
    View view = null;
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.infoListener != null)
      view = viewBinding.infoListener.getInfoContents(marker); 
    return view;
  }
  
  @Override
  public View getInfoWindow(Marker marker) {
    // When this returns null, the map calls getInfoContents to fill its default window frame.
    View view = null;
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.infoListener != null)
      view = viewBinding.infoListener.getInfoWindow(marker); 
    return view;
  }
  
  @Override
  public void onMarkerDragStart(Marker marker) {
    // One drag listener receives all three drag phases for a marker.
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.dragListener != null)
      viewBinding.dragListener.onMarkerDragStart(marker); 
  }
  
  @Override
  public void onMarkerDrag(Marker marker) {
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.dragListener != null)
      viewBinding.dragListener.onMarkerDrag(marker); 
  }
  
  @Override
  public void onInfoWindowClick(Marker marker) {
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.clickListener != null)
      viewBinding.clickListener.onInfoWindowClick(marker); 
  }
  
  @Override
  public void onMarkerDragEnd(Marker marker) {
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.dragListener != null)
      viewBinding.dragListener.onMarkerDragEnd(marker); 
  }
  
  @Override
  public boolean onMarkerClick(Marker marker) {
    // Stays false when no binding or listener handles the click, so the map still runs its default
    // marker-click behaviour.
    boolean handled = false;
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.markerClickListener != null)
      handled = viewBinding.markerClickListener.onMarkerClick(marker); 
    return handled;
  }
  
  @Override
  void register() {
    // A map holds only one listener of each kind, so a second dispatcher created on the same map
    // takes over this one's routing when its own register() runs.
    if (this.controller != null) {
      this.controller.setOnInfoWindowClickListener(this);
      this.controller.setOnMarkerClickListener(this);
      this.controller.setOnMarkerDragListener(this);
      this.controller.setInfoWindowAdapter(this);
    } 
  }
  
  public ViewBinding create() {
    return new ViewBinding();
  }
  
  @Override
  protected void release(Marker marker) {
    marker.remove();
  }
  
  public class ViewBinding extends KeyedDispatcher.Registration {
    /**
     * Each listener may stay null; the matching callbacks then do nothing or return the default.
     */
    private GoogleMap.OnInfoWindowClickListener clickListener;
    
    private GoogleMap.OnMarkerDragListener dragListener;
    
    private GoogleMap.InfoWindowAdapter infoListener;
    
    private GoogleMap.OnMarkerClickListener markerClickListener;
    
    public Marker create(MarkerOptions options) {
      Marker marker = ViewDispatcher.this.controller.addMarker(options);
      track(marker);
      return marker;
    }
    
    /**
     * Removal calls remove() on the marker only if this binding created or tracked it.
     */
    public boolean remove(Marker marker) {
      return untrack(marker);
    }
    
    public void setInfoListener(GoogleMap.InfoWindowAdapter infoListener) {
      this.infoListener = infoListener;
    }
    
    public void setClickListener(GoogleMap.OnInfoWindowClickListener clickListener) {
      this.clickListener = clickListener;
    }
    
    public void setDragListener(GoogleMap.OnMarkerDragListener dragListener) {
      this.dragListener = dragListener;
    }
    
    public void setMarkerClickListener(GoogleMap.OnMarkerClickListener markerClickListener) {
      this.markerClickListener = markerClickListener;
    }
  }
}
