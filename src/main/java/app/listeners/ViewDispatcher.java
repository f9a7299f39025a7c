package app.listeners;

import android.view.View;

import p2.c_2;
import r2.h_2;
import r2.i_2;

/**
 * One dispatcher serves click, long-click, drag and info callbacks for markers, each routed
 * through its binding.
 */
public class ViewDispatcher extends KeyedDispatcher<h_2, ViewDispatcher.ViewBinding> implements c_2.e_2, c_2.i_2, c_2.j_2, c_2.a_2 {
  public ViewDispatcher(c_2 map) {
    super(map);
  }
  
  @Override
  public View c(h_2 marker) {
    View view = null;
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.infoListener != null)
      view = viewBinding.infoListener.c(marker); 
    return view;
  }
  
  @Override
  public View g(h_2 marker) {
    View view = null;
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.infoListener != null)
      view = viewBinding.infoListener.g(marker); 
    return view;
  }
  
  @Override
  public void d(h_2 marker) {
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.dragListener != null)
      viewBinding.dragListener.d(marker); 
  }
  
  @Override
  public void h(h_2 marker) {
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.dragListener != null)
      viewBinding.dragListener.h(marker); 
  }
  
  @Override
  public void e(h_2 marker) {
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.clickListener != null)
      viewBinding.clickListener.e(marker); 
  }
  
  @Override
  public void i(h_2 marker) {
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.dragListener != null)
      viewBinding.dragListener.i(marker); 
  }
  
  @Override
  public boolean a(h_2 marker) {
    boolean bool = false;
    ViewBinding viewBinding = this.byObject.get(marker);
    if (viewBinding != null && viewBinding.longClickListener != null)
      bool = viewBinding.longClickListener.a(marker); 
    return bool;
  }
  
  @Override
  void register() {
    // All four listener kinds are installed together, and only when a controller exists.
    if (this.controller != null) {
      this.controller.q(this);
      this.controller.u(this);
      this.controller.v(this);
      this.controller.k(this);
    } 
  }
  
  public ViewBinding create() {
    return new ViewBinding();
  }
  
  @Override
  protected void release(h_2 marker) {
    marker.f();
  }
  
  public class ViewBinding extends KeyedDispatcher.Registration {
    private c_2.e_2 clickListener;
    
    private c_2.j_2 dragListener;
    
    private c_2.a_2 infoListener;
    
    private c_2.i_2 longClickListener;
    
    /**
     * The new marker is tracked immediately so callbacks arriving right after creation reach this
     * binding.
     */
    public h_2 create(i_2 options) {
      h_2 marker = ViewDispatcher.this.controller.a(options);
      track(marker);
      return marker;
    }
    
    /**
     * Removal calls f() on the marker only if this binding created or tracked it.
     */
    public boolean remove(h_2 marker) {
      return untrack(marker);
    }
    
    public void setInfoListener(c_2.a_2 infoListener) {
      this.infoListener = infoListener;
    }
  }
}
