package app.core;

import android.widget.Scroller;

class ScrollerVelocityHelper {
  /**
   * The scroller's current velocity: its start velocity less the deceleration so far.
   */
  public static float getVelocity(Scroller scroller) {
      return scroller.getCurrVelocity();
  }
}
