package app.listeners;

import p2.c_2;
import r2.k_2;
import r2.l_2;

/**
 * Forwards item callbacks to the owning ItemBinding's listener; untracked items are ignored.
 */
public class ItemDispatcher extends KeyedDispatcher<k_2, ItemDispatcher.ItemBinding> implements c_2.k_2 {
  public ItemDispatcher(c_2 map) {
    super(map);
  }
  
  @Override
  public void f(k_2 item) {
    ItemBinding itemBinding = this.byObject.get(item);
    if (itemBinding != null && itemBinding.listener != null)
      itemBinding.listener.f(item); 
  }
  
  @Override
  void register() {
    // Skipped when no controller was supplied.
    if (this.controller != null)
      this.controller.w(this); 
  }
  
  public ItemBinding create() {
    return new ItemBinding();
  }
  
  @Override
  protected void release(k_2 item) {
    item.c();
  }
  
  public class ItemBinding extends KeyedDispatcher.Registration {
    private c_2.k_2 listener;
    
    /**
     * Tracking right after creation makes later callbacks and remove() work for the item.
     */
    public k_2 create(l_2 options) {
      k_2 item = ItemDispatcher.this.controller.b(options);
      track(item);
      return item;
    }
    
    public boolean remove(k_2 item) {
      return untrack(item);
    }
  }
}
