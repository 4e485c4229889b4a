/*
 * Covers GCM registration, push handling and notifications. A local HttpServer on port 80 records
 * each request to /gcm_reg.aspx into posts as the method and body, and answers 200. push replays a
 * push-service delivery and runs the service it starts. The shadow NotificationManager shows what
 * reached the status bar. Registration state lives in the MainActivity preferences file, apart
 * from the default preferences used by the settings. Pausing the controller makes the app count as
 * not in front.
 */
package br.com.melveto.ntcomdsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// GCM registration, pushes and their notifications, and the Try alarm menu item
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
	/**
	 * Filled on the HTTP server's thread and read by nextPost with a timeout.
	 */
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
	private HttpServer registrationServer;

	@After
	public void stopServer() {
		if (registrationServer != null) registrationServer.stop(0);
	}

	// plays the registration server at SERVER_URL (stubs/hosts points its host at 127.0.0.1)
	private void openRegistrationServer() throws IOException {
		registrationServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		registrationServer.createContext("/gcm_reg.aspx", exchange -> {
			posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 means no response body; only the 200 status matters to the app.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		registrationServer.start();
	}

	private String nextPost() throws InterruptedException {
		// Waits up to five seconds; a request that never arrives fails the test.
		String post = posts.poll(5, TimeUnit.SECONDS);
		assertTrue("no post", post != null);
		return post;
	}

	private SharedPreferences gcmPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	// what the push service does with a message: the RECEIVE broadcast; then the host runs the service it starts
	private void push(String message) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		// Idling delivers the broadcast to the receiver, which asks to start the service.
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The receiver must have made its intent explicit for GCMIntentService.
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent runs synchronously on this thread, so its notifications and log lines
		// exist when push returns.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent().destroy();
		idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String sound(int raw) {
		// Android's resource URI form: the package name, then the raw resource ID.
		return "android.resource://br.com.melveto.ntcomdsc/" + raw;
	}

	@Test
	public void registerPostsAndStoresTheRegistration() throws Exception {
		openRegistrationServer();
		prefs.edit().putString("email", "a@b").commit();
		start();
		shadowOf(activity).clickMenuItem(R.id.options_register);
		// The request is taken first; its regId must equal the stored registration_id, and the
		// email arrives encoded as a%40b.
		String post = nextPost();
		waitFor(() -> text(R.id.textViewLog).equals("Device registered.\n"));
		String regId = gcmPrefs().getString("registration_id", "");
		assertEquals("POST action=register&regId=" + regId + "&email=a%40b", post);
		// The registration is stored with appVersion 1.
		assertEquals(1, gcmPrefs().getInt("appVersion", 0));
	}

	@Test
	public void startRegistersOnlyWithoutAStoredRegistration() throws Exception {
		openRegistrationServer();
		prefs.edit().putBoolean("push_flag", true).commit();
		start();
		// With push_flag set, start registers by itself. Once registration_id is stored, a second
		// start must post nothing within one second.
		assertTrue(nextPost().startsWith("POST action=register&regId="));
		waitFor(() -> gcmPrefs().contains("registration_id"));
		stopApp();
		start();
		assertNull(posts.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void unregisterTellsTheServer() throws Exception {
		openRegistrationServer();
		start();
		shadowOf(activity).clickMenuItem(R.id.options_unregister);
		assertTrue(nextPost().startsWith("POST action=unregister&"));
		waitFor(() -> text(R.id.textViewLog).equals("Device unregistered.\n"));
	}

	@Test
	public void unreachableRegistrationServerIsLogged() throws Exception {
		// No server is started, so the failed register post is logged with its action.
		start();
		shadowOf(activity).clickMenuItem(R.id.options_register);
		waitFor(() -> text(R.id.textViewLog).startsWith("Server error (register): "));
	}

	@Test
	public void alarmInTheBackgroundNotifiesWithTheChosenSiren() {
		prefs.edit().putString("lst_sirene", "2").putString("lst_sirene_other", "3").commit();
		start();
		controller.pause();
		// Fields are split on |; the notification text joins the sixth and seventh fields, giving
		// "12:00 Fire".
		push("ALM|1|3|E130|Area|12:00|Fire");
		Notification fire = notifications().getAllNotifications().get(0);
		assertEquals("12:00 Fire", shadowOf(fire).getContentText());
		// For this fire event the sound follows lst_sirene, where 2 gives juporibemte. For the
		// burglary below it follows lst_sirene_other, where 3 gives girl_saying_someone_beep.
		assertEquals(sound(R.raw.juporibemte), fire.sound.toString());
		push("ALM|1|4|E131|Area|12:01|Burglary");
		assertEquals(sound(R.raw.girl_saying_someone_beep), notifications().getAllNotifications().get(0).sound.toString());
	}

	@Test
	public void alarmInFrontIsLogged() {
		start();
		// While the app is in front, the alarm is logged and no notification is posted.
		push("ALM|1|3|E130|Area|12:00|Fire");
		assertEquals("12:00 Fire\n", text(R.id.textViewLog));
		assertEquals(0, notifications().size());
	}

	@Test
	public void heartbeatNotifiesOnlyWithItsFlag() {
		start();
		controller.pause();
		// This event is dropped while HB_flag is off and notified once the flag is set.
		push("ALM|1|0|E700|Area|12:00|Test");
		assertEquals(0, notifications().size());
		prefs.edit().putBoolean("HB_flag", true).commit();
		push("ALM|1|0|E700|Area|12:00|Test");
		assertEquals(1, notifications().size());
	}

	@Test
	public void labelsRelabelTheZonesAndShowNothingElse() {
		start();
		// Label pushes rename the zones without logging anything. The shorter list below still
		// renames zone 1, and it posts no notification even in the background.
		push("LBL|z1|z2|z3|z4|z5|z6|z7|z8");
		assertEquals("z1", text(R.id.textViewLBL1));
		assertEquals("z8", text(R.id.textViewLBL8));
		assertEquals("", text(R.id.textViewLog));
		controller.pause();
		push("LBL|a|b");
		assertEquals("a", text(R.id.textViewLBL1));
		assertEquals(0, notifications().size());
	}

	@Test
	public void tryAlarmNotifiesWithTheFireSiren() {
		prefs.edit().putString("lst_sirene", "3").commit();
		start();
		// Try alarm takes its sound from lst_sirene, where 3 gives girl_saying_someone_beep.
		shadowOf(activity).clickMenuItem(R.id.options_tryalarm);
		Notification test = notifications().getAllNotifications().get(0);
		assertEquals("Testing Alarm", shadowOf(test).getContentText());
		assertEquals(sound(R.raw.girl_saying_someone_beep), test.sound.toString());
	}
}
