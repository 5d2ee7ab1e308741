package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import fenronor.pd.service.MobilityService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

	/**
	 * The handler installed when the service is created must write a .stacktrace file, then hand
	 * the throwable to the handler it replaced.
	 */
	@Test
	public void crashIsSavedAndHandedOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler outer = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
			Robolectric.buildService(MobilityService.class).create();
			final RuntimeException boom = new RuntimeException("boom");
			Thread crashing = new Thread(() -> { throw boom; });
			crashing.start();
			crashing.join();

			assertSame(boom, handedOn[0]);
			File[] traces = app.getFilesDir().listFiles((d, n) -> n.endsWith(".stacktrace"));
			assertEquals(1, traces.length);
			assertTrue(new String(Files.readAllBytes(traces[0].toPath()), "UTF-8").contains("boom"));
		} finally {
			// Restores the real handler so later tests in the JVM are unaffected.
			Thread.setDefaultUncaughtExceptionHandler(outer);
		}
	}
}
