/*
 * Holds one shared integer constant; the private constructor blocks instances.
 */
package app.core;

public class Constants {
    private Constants() {
	}

	public final static int DEFAULT_FLAG = 512;
}
