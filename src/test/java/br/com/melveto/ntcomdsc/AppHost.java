/*
 * One JUnit test, run, drives the app as an interactive program. A daemon thread feeds trimmed
 * input lines into a queue. The main loop repeats a fixed cycle: poll the queue for 100 ms, apply
 * the line with act, advance the paused main looper, let follow do what the system would, then let
 * show print what changed. The screens stack holds the activity controllers with the front one at
 * the head. The fields shown, toasts and notified remember what was already printed, so only
 * differences appear.
 */
package br.com.melveto.ntcomdsc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: Robolectric is its Android host. This launches the manifest's launcher activity,
 * runs the main thread, prints the screen whenever it changes (and each toast, notification and
 * outside link), and takes what a user does from standard input, one action a line:
 *   click WORD        press the enabled button with that word (click Connect, click 1, click Disconnect)
 *   menu TITLE        pick that item of the screen's menu (menu Settings, menu Register)
 *   set KEY VALUE     on the settings screen, enter that preference's value (set email me@home)
 *   back              leave the screen in front
 *   home, open        send the app to the background, bring it back
 *   push MESSAGE      a GCM push arrives (the push service's RECEIVE broadcast)
 * When input ends, it runs three seconds more and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/**
	 * Queued once input ends. trim strips a leading NUL, so no typed line can ever equal this
	 * marker.
	 */
	private static final String END = "\0end";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * push and peek act on the head, so the head is always the screen in front; the main loop ends
	 * when the stack is empty.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private String shown = "";
	private int toasts;
	private List<Notification> notified = new ArrayList<>();

	@Test
	public void run() throws Exception {
		BlockingQueue<String> input = new LinkedBlockingQueue<>();
		// Reading System.in blocks, so it runs on its own thread and the loop only polls. Being a
		// daemon, the thread cannot keep the JVM alive while it waits.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
			} catch (Exception e) {
				System.out.println("input: " + e);
			}
			// Added even after a read error, so the loop still starts its three-second shutdown.
			input.add(END);
		});
		reader.setDaemon(true);
		reader.start();

		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		long stopAt = Long.MAX_VALUE;
		while (!screens.isEmpty() && System.currentTimeMillis() < stopAt) {
			// Returns null after 100 ms with no input, so the looper and screen still refresh
			// while nobody types.
			String line = input.poll(100, TimeUnit.MILLISECONDS);
			if (END.equals(line)) stopAt = System.currentTimeMillis() + 3000;
			else if (line != null && !line.isEmpty()) act(line);
			// Moves the paused looper's clock ahead 100 ms, running posted and delayed tasks that
			// fall due, such as blink timers.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			follow();
			show();
		}
		while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
	}

	private Activity top() {
		// The screen in front; callers must make sure screens is not empty.
		return screens.peek().get();
	}

	private void open(Intent intent) throws ClassNotFoundException {
		// The covered screen is paused and stopped first, the order Android uses when another
		// activity comes in front.
		if (!screens.isEmpty()) screens.peek().pause().stop();
		// Only explicit intents can be opened, because the activity class is loaded from the
		// component's name.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the new screen is fully
		// shown.
		screens.push(Robolectric.buildActivity(screen, intent).setup());
	}

	private void act(String line) throws Exception {
		// Only the first word is split off, so "set email me@home" gives the verb set and the
		// argument "email me@home".
		String[] words = line.split(" ", 2);
		String arg = words.length > 1 ? words[1] : "";
		System.out.println("> " + line);
		switch (words[0]) {
			case "click":
				if (!click(top().getWindow().getDecorView(), arg)) System.out.println("no enabled button " + arg);
				break;
			case "menu":
				// The menu is rebuilt on every call through onCreateOptionsMenu. Every item whose
				// title equals arg exactly is clicked.
				RoboMenu menu = new RoboMenu(top());
				top().onCreateOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (arg.contentEquals(item.getTitle())) shadowOf(top()).clickMenuItem(item.getItemId());
				}
				break;
			case "set":
				String[] pair = arg.split(" ", 2);
				// Preferences exist only when the front screen is a PreferenceActivity. Otherwise
				// preference stays null and the last branch reports it.
				Preference preference = top() instanceof PreferenceActivity ? ((PreferenceActivity) top()).findPreference(pair[0]) : null;
				String value = pair.length > 1 ? pair[1] : "";
				// Setting the value through the Preference persists it to shared preferences,
				// where the app reads it.
				if (preference instanceof EditTextPreference) ((EditTextPreference) preference).setText(value);
				else if (preference instanceof ListPreference) ((ListPreference) preference).setValue(value);
				else if (preference instanceof TwoStatePreference) ((TwoStatePreference) preference).setChecked(Boolean.parseBoolean(value));
				else System.out.println("no setting " + pair[0] + " on this screen");
				break;
			case "back":
				// When the activity finishes itself here, follow pops it and resumes the screen
				// below.
				top().onBackPressed();
				break;
			case "home":
				// The controller stays on the stack, so a later open can restart it.
				screens.peek().pause().stop();
				break;
			case "open":
				// restart runs onRestart and onStart before resume, as Android does for a stopped
				// activity.
				screens.peek().restart().resume();
				break;
			case "push":
				// The app's receiver turns this broadcast into a service start, which follow then
				// runs.
				app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", arg));
				break;
			default:
				System.out.println("actions: click WORD, menu TITLE, set KEY VALUE, back, home, open, push MESSAGE");
		}
	}

	/**
	 * Depth-first in child order. The first enabled Button whose text equals word exactly and
	 * whose performClick returns true ends the search. A disabled match, or one whose click
	 * returns false, lets the search go on. AppTestBase also uses this.
	 */
	static boolean click(View view, String word) {
		if (view instanceof Button && view.isEnabled() && word.contentEquals(((Button) view).getText())) return view.performClick();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), word)) return true;
			}
		}
		return false;
	}

	// the system's part: screens that the app starts or finishes, services that it starts, links that leave it
	private void follow() throws ClassNotFoundException {
		// Drains every activity start queued since the last pass. Screens of this package are
		// pushed; anything else, such as a browser VIEW intent, is only printed.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) open(next);
			else System.out.println("opens " + next.getAction() + " " + next.getDataString());
		}
		// Loops because the screen resumed below may itself be finishing, for example after an
		// exit.
		while (!screens.isEmpty() && top().isFinishing()) {
			screens.pop().pause().stop().destroy();
			if (!screens.isEmpty()) screens.peek().restart().resume();
		}
		// Each started service runs to completion on this thread. Only IntentService subclasses
		// work here, because of the asSubclass cast.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends IntentService> type = Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class);
			Robolectric.buildIntentService(type, service).create().handleIntent().destroy();
		}
	}

	private void show() {
		// The shown-toast count only grows, so a larger count means new toasts; only the latest
		// one's text is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// A notification counts as new when the list from the previous pass did not contain an
		// equal object.
		List<Notification> now = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification n : now) {
			if (!notified.contains(n)) {
				System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText() + " (sound " + n.sound + ")");
			}
		}
		notified = now;
		if (screens.isEmpty()) return;
		StringBuilder screen = new StringBuilder("--- " + top().getClass().getSimpleName() + " ---\n");
		if (top() instanceof PreferenceActivity) {
			PreferenceScreen settings = ((PreferenceActivity) top()).getPreferenceScreen();
			for (int i = 0; i < settings.getPreferenceCount(); i++) {
				Preference p = settings.getPreference(i);
				// Each preference is read as an EditText, List or TwoState preference;
				// ListPreference shows its entry label, not the stored value.
				Object value = p instanceof EditTextPreference ? ((EditTextPreference) p).getText()
						: p instanceof ListPreference ? ((ListPreference) p).getEntry()
						: ((TwoStatePreference) p).isChecked();
				screen.append(p.getKey()).append(" (").append(p.getTitle()).append("): ").append(value).append('\n');
			}
		} else {
			StringBuilder images = new StringBuilder();
			// Text and button lines go into screen, and LED images are gathered on a single LEDs
			// line.
			describe(top().getWindow().getDecorView(), screen, images);
			screen.append("LEDs:").append(images).append('\n');
		}
		// Printing only on change means a screen that stays the same prints once.
		if (!screen.toString().equals(shown)) {
			shown = screen.toString();
			System.out.print(shown);
		}
	}

	private void describe(View view, StringBuilder screen, StringBuilder images) {
		// Only IDs from the app's own resources (package byte 0x7f) get a name. Framework views
		// and views with no ID (-1 shifts to 0xff) stay unnamed, and only groups among them are
		// walked into.
		String name = (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
		if (name != null && view instanceof Button) {
			screen.append(name).append(" (").append(((Button) view).getText()).append("): ").append(view.isEnabled() ? "enabled" : "disabled").append('\n');
		} else if (name != null && view instanceof TextView) {
			screen.append(name).append(": ").append(((TextView) view).getText().toString().replace("\n", "\n    ")).append('\n');
		} else if (name != null && view instanceof ImageView) {
			// getCreatedFromResId gives the drawable resource the image was set from; its entry
			// name is printed, for example led_apagado.
			int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			images.append(' ').append(name).append('=').append(view.getResources().getResourceEntryName(drawable));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), screen, images);
		}
	}
}
