/*
 * Base for the Robolectric tests. start builds MainActivity from the manifest and runs it up to
 * resumed, and stopApp tears it down after each test. The helpers read log text, button states and
 * LED images by view ID. Work from the app's threads only reaches the screen once the paused main
 * looper runs, so tests call idle or waitFor before they check anything.
 */
package br.com.melveto.ntcomdsc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

// Starts MainActivity from the manifest and waits for what its threads post to the main thread
abstract class AppTestBase {
	/**
	 * Every LED view, so a test can assert that all of them show the same image.
	 */
	static final int[] ALL_LEDS = {R.id.imageViewListo, R.id.imageViewArmado, R.id.imageViewSistema,
			R.id.imageViewLED1, R.id.imageViewLED2, R.id.imageViewLED3, R.id.imageViewLED4,
			R.id.imageViewLED5, R.id.imageViewLED6, R.id.imageViewLED7, R.id.imageViewLED8};

	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	ActivityController<MainActivity> controller;
	MainActivity activity;

	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopApp() {
		if (controller != null) controller.pause().stop().destroy();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about five seconds), running the main looper between
		// checks. If the condition still fails, the final assertTrue fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The drawable resource the LED was last set from, compared against R.drawable constants.
	 */
	int led(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(String label) {
		// Fails with the label as its message when no enabled button with that text can be
		// clicked.
		assertTrue(label, AppHost.click(activity.getWindow().getDecorView(), label));
	}
}
