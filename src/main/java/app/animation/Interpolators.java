/*
 * Shared interpolator instances and pure linear-interpolation helpers. Each constant is a single
 * static object, so every animation that uses it shares that instance.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class Interpolators {
  public static final TimeInterpolator ANTICIPATE = new AnticipateInterpolator();
  
  public static final TimeInterpolator ANTICIPATE_OVERSHOOT = new AnticipateOvershootInterpolator();
  
  public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();
  
  public static final TimeInterpolator LINEAR = new LinearInterpolator();
  
  public static final TimeInterpolator OVERSHOOT = new OvershootInterpolator();
  
  /**
   * Holds from until fraction reaches startFraction, holds to after endFraction, and rescales the
   * window in between. Example: from 0, to 100, start 0.2, end 0.6, fraction 0.4 gives 0.2 / 0.4 =
   * 0.5, so 50. endFraction must exceed startFraction.
   */
  public static float clampedLerp(float from, float to, float startFraction, float endFraction, float fraction) {
    return (fraction < startFraction) ? from : ((fraction > endFraction) ? to : lerp(from, to, (fraction - startFraction) / (endFraction - startFraction)));
  }
  
  public static float lerp(float from, float to, float fraction) {
    return from + fraction * (to - from);
  }
  
  /**
   * Only the offset is rounded. Example: from 10, to 13, fraction 0.5 gives round(1.5) = 2, so 12.
   */
  public static int lerpInt(int from, int to, float fraction) {
    return from + Math.round(fraction * (to - from));
  }
}
