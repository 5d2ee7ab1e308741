package app.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Crash reporting setup of a service, read at run time by AppLogTags.init.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceConfig {
	/**
	 * RUNTIME retention above is what lets AppLogTags.init read these values by reflection.
	 */
	String key();

	DisplayMode displayMode();

	int toastTextId();
}
