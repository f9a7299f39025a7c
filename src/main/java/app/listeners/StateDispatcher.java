package app.listeners;

import p2.c_2;
import r2.m_2;
import r2.n_2;

/**
 * Forwards state callbacks to the owning StateBinding; untracked items are ignored.
 */
public class StateDispatcher extends KeyedDispatcher<m_2, StateDispatcher.StateBinding> implements c_2.l_2 {
  public StateDispatcher(c_2 map) {
    super(map);
  }
  
  @Override
  public void p(m_2 item) {
    StateBinding stateBinding = this.byObject.get(item);
    if (stateBinding != null && stateBinding.listener != null)
      stateBinding.listener.p(item); 
  }
  
  @Override
  void register() {
    // Skipped when no controller was supplied.
    if (this.controller != null)
      this.controller.x(this); 
  }
  
  public StateBinding create() {
    return new StateBinding();
  }
  
  @Override
  protected void release(m_2 item) {
    item.d();
  }
  
  public class StateBinding extends KeyedDispatcher.Registration {
    private c_2.l_2 listener;
    
    /**
     * The created item is tracked so remove() can release it through d().
     */
    public m_2 create(n_2 options) {
      m_2 item = StateDispatcher.this.controller.c(options);
      track(item);
      return item;
    }
    
    public boolean remove(m_2 item) {
      return untrack(item);
    }
  }
}
