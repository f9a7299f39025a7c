/*
 * Base for the map-object dispatchers. Each registration owns a set of map objects, and byObject
 * maps every tracked object back to its owner so a map callback finds the right listener. The
 * constructor posts register() to the main looper, so map listeners are set only after
 * construction returns.
 */
package app.listeners;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.android.gms.maps.GoogleMap;

abstract class KeyedDispatcher<O, C extends KeyedDispatcher.Registration> {
  private final Map<String, C> byKey = new HashMap<>();
  
  protected final Map<O, C> byObject;
  
  protected final GoogleMap controller;
  
  public KeyedDispatcher(GoogleMap map) {
    this.byObject = new HashMap<>();
    this.controller = map;
    // register the listeners once the main looper is running
    (new Handler(Looper.getMainLooper())).post(new Runnable() {
          @Override
          public void run() {
            KeyedDispatcher.this.register();
          }
        });
  }
  
  protected abstract void release(O item);
  
  abstract void register();
  
  public class Registration {
    private final Set<O> items = new HashSet<>();
    
    /**
     * If a second registration tracks the same object, byObject now points to the second one,
     * while the first registration's set still holds the object.
     */
    protected void track(O item) {
      this.items.add(item);
      ((Map) KeyedDispatcher.this.byObject).put(item, this);
    }
    
    /**
     * Only objects in this registration's own set are unmapped and released; any other object
     * returns false untouched.
     */
    protected boolean untrack(O item) {
      if (this.items.remove(item)) {
        KeyedDispatcher.this.byObject.remove(item);
        KeyedDispatcher.this.release(item);
        return true;
      } 
      return false;
    }
  }
}
