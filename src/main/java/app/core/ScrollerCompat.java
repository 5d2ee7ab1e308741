/*
 * Wraps android.widget.Scroller behind one type and picks the class by platform level: create
 * returns ScrollerCompatApi14 on API 14 (Ice Cream Sandwich) and later, and the base class before
 * that. Every method forwards to the wrapped Scroller except getCurrVelocity, which the subclass
 * answers through ScrollerVelocityHelper.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.widget.Scroller;

class ScrollerCompat {
  /**
   * Package-private so the API 14 subclass can hand it to ScrollerVelocityHelper.
   */
  Scroller scroller;
  
  public static ScrollerCompat create(Context context) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          return new ScrollerCompatApi14(context);
      } else {
          return new ScrollerCompat(context);
      }
  }

  ScrollerCompat(Context context) {
      scroller = new Scroller(context);
  }

  public boolean isFinished() {
      return scroller.isFinished();
  }

  public int getDuration() {
      return scroller.getDuration();
  }

  public int getCurrX() {
      return scroller.getCurrX();
  }

  public int getCurrY() {
      return scroller.getCurrY();
  }

  /**
   * Before API 14 this always reports 0, so callers get no velocity there.
   */
  public float getCurrVelocity() {
      return 0;
  }

  public boolean computeScrollOffset() {
      return scroller.computeScrollOffset();
  }

  public void startScroll(int startX, int startY, int dx, int dy) {
      scroller.startScroll(startX, startY, dx, dy);
  }

  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
      scroller.startScroll(startX, startY, dx, dy, duration);
  }

  public void fling(int startX, int startY, int velocityX, int velocityY,
          int minX, int maxX, int minY, int maxY) {
      scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
  }

  public void abortAnimation() {
      scroller.abortAnimation();
  }

  static class ScrollerCompatApi14 extends ScrollerCompat {

      public ScrollerCompatApi14(Context context) {
          super(context);
      }

      @Override
      public float getCurrVelocity() {
          return ScrollerVelocityHelper.getVelocity(scroller);
      }

  }
}
