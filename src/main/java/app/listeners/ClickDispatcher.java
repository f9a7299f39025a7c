/*
 * Routes ground-overlay clicks from a GoogleMap to per-overlay listeners. After the base class
 * runs the posted register(), the map calls onGroundOverlayClick. That method looks the overlay up
 * in the shared byObject map and forwards the click to the owning binding's listener. Removing an
 * overlay through its binding untracks it and takes it off the map.
 */
package app.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;

public class ClickDispatcher extends KeyedDispatcher<GroundOverlay, ClickDispatcher.ClickBinding> implements GoogleMap.OnGroundOverlayClickListener {
  public ClickDispatcher(GoogleMap map) {
    super(map);
  }
  
  @Override
  public void onGroundOverlayClick(GroundOverlay overlay) {
    // An overlay that was never tracked, or was already removed, finds no binding, and its click
    // is dropped.
    ClickBinding clickBinding = this.byObject.get(overlay);
    if (clickBinding != null && clickBinding.listener != null)
      clickBinding.listener.onGroundOverlayClick(overlay); 
  }
  
  @Override
  void register() {
    if (this.controller != null)
      this.controller.setOnGroundOverlayClickListener(this); 
  }
  
  public ClickBinding create() {
    return new ClickBinding();
  }
  
  @Override
  protected void release(GroundOverlay overlay) {
    overlay.remove();
  }
  
  public class ClickBinding extends KeyedDispatcher.Registration {
    private GoogleMap.OnGroundOverlayClickListener listener;
    
    /**
     * Releasing calls remove() on the overlay, and only when this binding tracked it.
     */
    public boolean remove(GroundOverlay overlay) {
      return untrack(overlay);
    }
    
    public void setListener(GoogleMap.OnGroundOverlayClickListener listener) {
      this.listener = listener;
    }
  }
}
