/*
 * Tests the terms dialog of StartActivity. Accepting finishes the screen and opens
 * ParkingReminderActivity, and the second launch in the same test shows no dialog, so acceptance
 * outlives the activity instance. Declining finishes without starting anything, and the next
 * launch shows the terms again.
 */
package fenronor.pd.service.babyreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Resetting the recorded dialogs first makes the result null when this launch shows none. The
	 * new activity is handed back through the one-element array.
	 */
	private AlertDialog launchAndGetTerms(StartActivity[] out) {
		ShadowAlertDialog.reset();
		out[0] = Robolectric.buildActivity(StartActivity.class).setup().get();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling after the click lets any work the button posts run before the assertions.
	 */
	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptOpensMainScreenAndNextLaunchSkipsTerms() {
		StartActivity[] start = new StartActivity[1];
		AlertDialog terms = launchAndGetTerms(start);
		assertEquals(StartActivity.TERMS_TEXT, shadowOf(terms).getMessage().toString());
		click(terms, AlertDialog.BUTTON_POSITIVE);
		assertTrue(start[0].isFinishing());
		Intent next = shadowOf(start[0]).getNextStartedActivity();
		assertEquals(ParkingReminderActivity.class.getName(), next.getComponent().getClassName());

		// Null means the second launch skipped the terms and went straight on to the main screen.
		assertNull(launchAndGetTerms(start));
		assertTrue(start[0].isFinishing());
		assertEquals(ParkingReminderActivity.class.getName(),
				shadowOf(start[0]).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declineClosesAndTermsShowAgain() {
		StartActivity[] start = new StartActivity[1];
		click(launchAndGetTerms(start), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(start[0].isFinishing());
		assertNull(shadowOf(start[0]).getNextStartedActivity());

		AlertDialog again = launchAndGetTerms(start);
		assertTrue(again.isShowing());
		// While the terms wait for an answer, the start screen stays open.
		assertFalse(start[0].isFinishing());
	}
}
