/*
 * Creates polygons on a GoogleMap and routes their clicks to per-binding listeners. A binding from
 * create() adds each polygon through the map and records it in the shared byObject map.
 * onPolygonClick looks the clicked polygon up there and calls that binding's listener, if one is
 * set.
 */
package app.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

public class ItemDispatcher extends KeyedDispatcher<Polygon, ItemDispatcher.ItemBinding> implements GoogleMap.OnPolygonClickListener {
  public ItemDispatcher(GoogleMap map) {
    super(map);
  }
  
  @Override
  public void onPolygonClick(Polygon item) {
    // A click on a polygon with no binding, or with no listener set, does nothing.
    ItemBinding itemBinding = this.byObject.get(item);
    if (itemBinding != null && itemBinding.listener != null)
      itemBinding.listener.onPolygonClick(item); 
  }
  
  @Override
  void register() {
    if (this.controller != null)
      this.controller.setOnPolygonClickListener(this); 
  }
  
  public ItemBinding create() {
    return new ItemBinding();
  }
  
  @Override
  protected void release(Polygon item) {
    item.remove();
  }
  
  public class ItemBinding extends KeyedDispatcher.Registration {
    private GoogleMap.OnPolygonClickListener listener;
    
    public Polygon create(PolygonOptions options) {
      Polygon item = ItemDispatcher.this.controller.addPolygon(options);
      track(item);
      return item;
    }
    
    /**
     * Returns false, and leaves the polygon on the map, when this binding did not track it.
     */
    public boolean remove(Polygon item) {
      return untrack(item);
    }
    
    public void setListener(GoogleMap.OnPolygonClickListener listener) {
      this.listener = listener;
    }
  }
}
