/*
 * Groups integer resource identifiers by kind (drawable, layout, string) as compile-time constants
 * for lookups elsewhere.
 */
package app.core;

public final class Resources {
    public static final class Drawable {
        public static final int icon=0x7f02001b;
		public static final int poi_speedcam = 0x7f02001c; 
        
    }
    public static final class Layout {
        public static final int main=0x7f030000;
    }
    public static final class Strings {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
