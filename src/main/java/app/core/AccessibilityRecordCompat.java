/*
 * Wraps each AccessibilityRecord accessor shown here as a static method that takes the record as a
 * plain Object and casts it before delegating, so callers can pass records around without naming
 * the framework type. A record comes from one of the two obtain methods, is filled or read through
 * the getters and setters, and goes back with recycle when finished. Any argument that is not an
 * AccessibilityRecord makes the cast throw ClassCastException, and a null record throws
 * NullPointerException.
 */
package app.core;

import android.os.Parcelable;
import android.view.View;
import android.view.accessibility.AccessibilityRecord;

import java.util.List;

class AccessibilityRecordCompat {
  /**
   * Takes a record from the framework's pool, or creates one when the pool is empty, and returns
   * it typed as Object; each record obtained here should later be passed to recycle.
   */
  public static Object obtain() {
      return AccessibilityRecord.obtain();
  }

  /**
   * Returns another pooled record initialized from the properties of r, so the caller gets a
   * second record to change or recycle on its own.
   */
  public static Object obtain(Object r) {
      return AccessibilityRecord.obtain((AccessibilityRecord) r);
  }

  /**
   * Added count, removed count and before-text together describe a text change, and each reads
   * back what the matching setter stored.
   */
  public static int getAddedCount(Object r) {
      return ((AccessibilityRecord) r).getAddedCount();
  }

  public static CharSequence getBeforeText(Object r) {
      return ((AccessibilityRecord) r).getBeforeText();
  }

  public static CharSequence getClassName(Object r) {
      return ((AccessibilityRecord) r).getClassName();
  }

  public static CharSequence getContentDescription(Object r) {
      return ((AccessibilityRecord) r).getContentDescription();
  }

  public static int getCurrentItemIndex(Object r) {
      return ((AccessibilityRecord) r).getCurrentItemIndex();
  }

  public static int getFromIndex(Object r) {
      return ((AccessibilityRecord) r).getFromIndex();
  }

  public static int getItemCount(Object r) {
      return ((AccessibilityRecord) r).getItemCount();
  }

  /**
   * Returns the Parcelable stored by setParcelableData, or null when none was stored.
   */
  public static Parcelable getParcelableData(Object r) {
      return ((AccessibilityRecord) r).getParcelableData();
  }

  public static int getRemovedCount(Object r) {
      return ((AccessibilityRecord) r).getRemovedCount();
  }

  public static int getScrollX(Object r) {
      return ((AccessibilityRecord) r).getScrollX();
  }

  public static int getScrollY(Object r) {
      return ((AccessibilityRecord) r).getScrollY();
  }

  /**
   * Comes back as an Object holding a node, while setSource takes the View itself, so the two
   * types differ.
   */
  public static Object getSource(Object r) { 
      return ((AccessibilityRecord) r).getSource();
  }

  /**
   * This class has no text setter, so text is added by appending to the list this returns, which
   * belongs to the record.
   */
  public static List<CharSequence> getText(Object r) {
      return ((AccessibilityRecord) r).getText();
  }

  public static int getToIndex(Object r) {
      return ((AccessibilityRecord) r).getToIndex();
  }

  /**
   * There is no matching setter in this class.
   */
  public static int getWindowId(Object r) {
      return ((AccessibilityRecord) r).getWindowId();
  }

  public static boolean isChecked(Object r) {
      return ((AccessibilityRecord) r).isChecked();
  }

  public static boolean isEnabled(Object r) {
      return ((AccessibilityRecord) r).isEnabled();
  }

  public static boolean isFullScreen(Object r) {
      return ((AccessibilityRecord) r).isFullScreen();
  }

  public static boolean isPassword(Object r) {
      return ((AccessibilityRecord) r).isPassword();
  }

  public static boolean isScrollable(Object r) {
      return ((AccessibilityRecord) r).isScrollable();
  }

  /**
   * Hands the record back to the pool; r must not be used afterwards, and recycling the same
   * record twice throws IllegalStateException.
   */
  public static void recycle(Object r) {
      ((AccessibilityRecord) r).recycle();
  }

  public static void setAddedCount(Object r, int addedCount) {
      ((AccessibilityRecord) r).setAddedCount(addedCount);
  }

  public static void setBeforeText(Object r, CharSequence beforeText) {
      ((AccessibilityRecord) r).setBeforeText(beforeText);
  }

  public static void setChecked(Object r, boolean checked) { 
      ((AccessibilityRecord) r).setChecked(checked);
  }

  public static void setClassName(Object r, CharSequence className) {
      ((AccessibilityRecord) r).setClassName(className);
  }

  public static void setContentDescription(Object r, CharSequence contentDescription) {
      ((AccessibilityRecord) r).setContentDescription(contentDescription);
  }

  /**
   * From, to and current-item indexes with the item count place the event in a list, e.g. items 10
   * to 19 of 50 shown with item 12 current.
   */
  public static void setCurrentItemIndex(Object r, int currentItemIndex) {
      ((AccessibilityRecord) r).setCurrentItemIndex(currentItemIndex);
  }

  public static void setEnabled(Object r, boolean enabled) {
      ((AccessibilityRecord) r).setEnabled(enabled);
  }

  public static void setFromIndex(Object r, int fromIndex) {
      ((AccessibilityRecord) r).setFromIndex(fromIndex);
  }

  public static void setFullScreen(Object r, boolean fullScreen) {
      ((AccessibilityRecord) r).setFullScreen(fullScreen);
  }

  public static void setItemCount(Object r, int itemCount) {
      ((AccessibilityRecord) r).setItemCount(itemCount);
  }

  public static void setParcelableData(Object r, Parcelable parcelableData) {
      ((AccessibilityRecord) r).setParcelableData(parcelableData);
  }

  public static void setPassword(Object r, boolean password) {
      ((AccessibilityRecord) r).setPassword(password);
  }

  public static void setRemovedCount(Object r, int removedCount) {
      ((AccessibilityRecord) r).setRemovedCount(removedCount);
  }

  /**
   * Scroll offsets are in pixels, like getScrollX and getScrollY.
   */
  public static void setScrollX(Object r, int scrollX) {
      ((AccessibilityRecord) r).setScrollX(scrollX);
  }

  public static void setScrollY(Object r, int scrollY) {
      ((AccessibilityRecord) r).setScrollY(scrollY);
  }

  public static void setScrollable(Object r, boolean scrollable) {
      ((AccessibilityRecord) r).setScrollable(scrollable);
  }

  /**
   * Stores the View as the source; getSource later returns a node for it rather than the View.
   */
  public static void setSource(Object r, View source) {
      ((AccessibilityRecord) r).setSource(source);
  }

  public static void setToIndex(Object r, int toIndex) {
      ((AccessibilityRecord) r).setToIndex(toIndex);
  }

}
