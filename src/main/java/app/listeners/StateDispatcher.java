/*
 * Creates polylines on a GoogleMap and forwards their clicks to the listener of the binding that
 * created them. Each binding records its polylines in the shared byObject map. onPolylineClick
 * looks the clicked line up there, and remove() untracks the line and takes it off the map.
 */
package app.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class StateDispatcher extends KeyedDispatcher<Polyline, StateDispatcher.StateBinding> implements GoogleMap.OnPolylineClickListener {
  public StateDispatcher(GoogleMap map) {
    super(map);
  }
  
  @Override
  public void onPolylineClick(Polyline item) {
    // A line not created through a binding, or already removed, has no entry, and its click is
    // ignored.
    StateBinding stateBinding = this.byObject.get(item);
    if (stateBinding != null && stateBinding.listener != null)
      stateBinding.listener.onPolylineClick(item); 
  }
  
  @Override
  void register() {
    if (this.controller != null)
      this.controller.setOnPolylineClickListener(this); 
  }
  
  public StateBinding create() {
    return new StateBinding();
  }
  
  @Override
  protected void release(Polyline item) {
    item.remove();
  }
  
  public class StateBinding extends KeyedDispatcher.Registration {
    private GoogleMap.OnPolylineClickListener listener;
    
    /**
     * The created item is tracked so remove() can release it through remove().
     */
    public Polyline create(PolylineOptions options) {
      Polyline item = StateDispatcher.this.controller.addPolyline(options);
      track(item);
      return item;
    }
    
    /**
     * Returns false, and leaves the polyline on the map, when it belongs to another binding or was
     * already removed.
     */
    public boolean remove(Polyline item) {
      return untrack(item);
    }
    
    public void setListener(GoogleMap.OnPolylineClickListener listener) {
      this.listener = listener;
    }
  }
}
