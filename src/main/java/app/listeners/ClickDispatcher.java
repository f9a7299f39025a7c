package app.listeners;

import p2.c_2;
import r2.g_2;

/**
 * Forwards overlay clicks to the listener of the owning ClickBinding; untracked overlays are
 * ignored.
 */
public class ClickDispatcher extends KeyedDispatcher<g_2, ClickDispatcher.ClickBinding> implements c_2.d_2 {
  public ClickDispatcher(c_2 map) {
    super(map);
  }
  
  @Override
  public void b(g_2 overlay) {
    ClickBinding clickBinding = this.byObject.get(overlay);
    if (clickBinding != null && clickBinding.listener != null)
      clickBinding.listener.b(overlay); 
  }
  
  @Override
  void register() {
    // A null controller leaves the dispatcher unregistered and its callbacks never fire.
    if (this.controller != null)
      this.controller.p(this); 
  }
  
  public ClickBinding create() {
    return new ClickBinding();
  }
  
  @Override
  protected void release(g_2 overlay) {
    overlay.a();
  }
  
  public class ClickBinding extends KeyedDispatcher.Registration {
    private c_2.d_2 listener;
    
    /**
     * Releasing calls a() on the overlay, and only when this binding tracked it.
     */
    public boolean remove(g_2 overlay) {
      return untrack(overlay);
    }
  }
}
