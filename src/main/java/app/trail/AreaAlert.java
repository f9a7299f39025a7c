/*
 * Speaks the name of a map region when the user moves into a new one. Each constructor call runs
 * one check. lastRegion is static, so it is shared by all instances and persists between calls.
 * The first call only primes it. Later calls may shift the position ahead along the bearing, ask
 * the tiles provider for the region at that point, and speak only when the name differs from the
 * last one announced.
 */
package app.trail;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import solutions.trilobite.geologymapslibrary.MessageHelper;

public final class AreaAlert {
  public static final CompanionHelper companion = new CompanionHelper(null);
  
  /**
   * Null until the first check, then a placeholder, then the last announced region name.
   */
  private static String lastRegion;
  
  private static final float scale;
  
  private static final float threshold;
  
  static {
    threshold = 0.277F;
    scale = 3.0F;
  }
  
  public AreaAlert(WeakReference<Activity> acty, Context ctx, MbTilesProvider mbx, MessageHelper speech, LatLng ll, float speed, float bearing, boolean flag) {
    Intrinsics.checkNotNullParameter(acty, "acty");
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    Intrinsics.checkNotNullParameter(mbx, "mbx");
    Intrinsics.checkNotNullParameter(speech, "speech");
    Intrinsics.checkNotNullParameter(ll, "ll");
    notifyIfEntered(acty, ctx, mbx, speech, ll, speed, bearing, flag);
  }
  
  private final void notifyIfEntered(WeakReference<Activity> acty, Context ctx, MbTilesProvider mbx, MessageHelper speech, LatLng ll, float speed, float bearing, boolean flag) {
    if (mbx == null)
      return; 
    if (lastRegion == null) {
      lastRegion = "firsttime";
      return;
    } 
    // look ahead along the bearing when moving fast enough; 999 marks a missing bearing
    if (speed > 10 * threshold && bearing != 999.0F)
      ll = offsetLatLng(ll.latitude, ll.longitude, scale * speed, bearing); 
    // Example: with speed 5, which exceeds 10 × 0.277 = 2.77, the point looked up here is 3 × 5 =
    // 15 metres ahead along the bearing.
    String[] parts = mbx.getTeaserParts(ll);
    // An empty first part or an unchanged name stays silent, so repeated checks inside one region
    // announce it only once.
    if (parts != null && !Intrinsics.areEqual(parts[0], "") && !Intrinsics.areEqual(parts[0], lastRegion)) {
      mbx.isKeyed();
      speech.speak("You are now over, " + parts[0]);
      lastRegion = parts[0];
    } 
  }
  
  // destination point from a start point, a distance in metres and a bearing in degrees
  private final LatLng offsetLatLng(double lat, double lon, double distance, double bearing) {
    double bearingRad = Math.toRadians(bearing);
    double latRad = Math.toRadians(lat);
    double lonRad = Math.toRadians(lon);
    double earthRadius = 6371000;
    double angularDistance = distance / earthRadius;
    double destLat = Math.asin(Math.sin(latRad) * Math.cos(angularDistance) + Math.cos(latRad) * Math.sin(angularDistance) * Math.cos(bearingRad));
    double deltaLon = Math.atan2(Math.sin(bearingRad) * Math.sin(angularDistance) * Math.cos(latRad), Math.cos(angularDistance) - Math.sin(latRad) * Math.sin(destLat));
    // Adding 3π, taking the remainder by 2π and subtracting π wraps the longitude into [−π, π).
    // Example: a raw 190° comes out as −170°.
    return new LatLng(Math.toDegrees(destLat), Math.toDegrees((lonRad + deltaLon + 3 * Math.PI) % (Math.PI * 2) - Math.PI));
  }
  
  public static final class CompanionHelper {
    private CompanionHelper() {}
    
    public CompanionHelper(DefaultConstructorMarker marker) {
      this();
    }
  }
}
