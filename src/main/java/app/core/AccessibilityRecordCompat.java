package app.core;

import android.os.Parcelable;
import android.view.View;
import android.view.accessibility.AccessibilityRecord;

import java.util.List;

/**
 * Every method takes a plain Object and casts it to AccessibilityRecord, so passing any other type
 * throws ClassCastException at the call.
 */
class AccessibilityRecordCompat {
  /**
   * Returns a record from the platform pool rather than a fresh allocation, so it should be
   * recycled when done.
   */
  public static Object obtain() {
      return AccessibilityRecord.obtain();
  }

  /**
   * Returns a new record filled from r; the two records can then be changed independently.
   */
  public static Object obtainCopy(Object r) {
      return AccessibilityRecord.obtain((AccessibilityRecord) r);
  }

  public static int getAddedCount2(Object r) {
      return ((AccessibilityRecord) r).getAddedCount();
  }

  public static CharSequence getBeforeText2(Object r) {
      return ((AccessibilityRecord) r).getBeforeText();
  }

  public static CharSequence getClassName2(Object r) {
      return ((AccessibilityRecord) r).getClassName();
  }

  public static CharSequence getContentDescription2(Object r) {
      return ((AccessibilityRecord) r).getContentDescription();
  }

  public static int getCurrentItemIndex2(Object r) {
      return ((AccessibilityRecord) r).getCurrentItemIndex();
  }

  public static int getFromIndex2(Object r) {
      return ((AccessibilityRecord) r).getFromIndex();
  }

  public static int getItemCount2(Object r) {
      return ((AccessibilityRecord) r).getItemCount();
  }

  public static Parcelable getParcelableData2(Object r) {
      return ((AccessibilityRecord) r).getParcelableData();
  }

  public static int getRemovedCount2(Object r) {
      return ((AccessibilityRecord) r).getRemovedCount();
  }

  public static int getScrollX2(Object r) {
      return ((AccessibilityRecord) r).getScrollX();
  }

  public static int getScrollY2(Object r) {
      return ((AccessibilityRecord) r).getScrollY();
  }

  /**
   * The source node comes back typed as Object and needs casting by the caller.
   */
  public static Object getSource2(Object r) { 
      return ((AccessibilityRecord) r).getSource();
  }

  /**
   * The returned list belongs to the record, so adding to it changes the record's text.
   */
  public static List<CharSequence> getText2(Object r) {
      return ((AccessibilityRecord) r).getText();
  }

  public static int getToIndex2(Object r) {
      return ((AccessibilityRecord) r).getToIndex();
  }

  public static int getWindowId2(Object r) {
      return ((AccessibilityRecord) r).getWindowId();
  }

  public static boolean isChecked2(Object r) {
      return ((AccessibilityRecord) r).isChecked();
  }

  public static boolean isEnabled2(Object r) {
      return ((AccessibilityRecord) r).isEnabled();
  }

  public static boolean isFullScreen2(Object r) {
      return ((AccessibilityRecord) r).isFullScreen();
  }

  public static boolean isPassword2(Object r) {
      return ((AccessibilityRecord) r).isPassword();
  }

  public static boolean isScrollable2(Object r) {
      return ((AccessibilityRecord) r).isScrollable();
  }

  /**
   * After recycling, the record may be handed out again by obtain and must not be used by the
   * caller.
   */
  public static void recycle2(Object r) {
      ((AccessibilityRecord) r).recycle();
  }

  public static void setAddedCount2(Object r, int addedCount) {
      ((AccessibilityRecord) r).setAddedCount(addedCount);
  }

  public static void setBeforeText2(Object r, CharSequence beforeText) {
      ((AccessibilityRecord) r).setBeforeText(beforeText);
  }

  public static void setChecked2(Object r, boolean checked) { 
      ((AccessibilityRecord) r).setChecked(checked);
  }

  public static void setClassName2(Object r, CharSequence className) {
      ((AccessibilityRecord) r).setClassName(className);
  }

  public static void setContentDescription2(Object r, CharSequence contentDescription) {
      ((AccessibilityRecord) r).setContentDescription(contentDescription);
  }

  public static void setCurrentItemIndex2(Object r, int currentItemIndex) {
      ((AccessibilityRecord) r).setCurrentItemIndex(currentItemIndex);
  }

  public static void setEnabled2(Object r, boolean enabled) {
      ((AccessibilityRecord) r).setEnabled(enabled);
  }

  public static void setFromIndex2(Object r, int fromIndex) {
      ((AccessibilityRecord) r).setFromIndex(fromIndex);
  }

  public static void setFullScreen2(Object r, boolean fullScreen) {
      ((AccessibilityRecord) r).setFullScreen(fullScreen);
  }

  public static void setItemCount2(Object r, int itemCount) {
      ((AccessibilityRecord) r).setItemCount(itemCount);
  }

  public static void setParcelableData2(Object r, Parcelable parcelableData) {
      ((AccessibilityRecord) r).setParcelableData(parcelableData);
  }

  public static void setPassword2(Object r, boolean password) {
      ((AccessibilityRecord) r).setPassword(password);
  }

  public static void setRemovedCount2(Object r, int removedCount) {
      ((AccessibilityRecord) r).setRemovedCount(removedCount);
  }

  public static void setScrollX2(Object r, int scrollX) {
      ((AccessibilityRecord) r).setScrollX(scrollX);
  }

  public static void setScrollY2(Object r, int scrollY) {
      ((AccessibilityRecord) r).setScrollY(scrollY);
  }

  public static void setScrollable2(Object r, boolean scrollable) {
      ((AccessibilityRecord) r).setScrollable(scrollable);
  }

  public static void setSource2(Object r, View source) {
      ((AccessibilityRecord) r).setSource(source);
  }

  public static void setToIndex2(Object r, int toIndex) {
      ((AccessibilityRecord) r).setToIndex(toIndex);
  }

}
