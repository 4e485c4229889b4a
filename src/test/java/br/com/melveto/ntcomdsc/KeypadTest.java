/*
 * Exercises MainActivity's keypad, menu, settings and TCP connection. A local ServerSocket plays
 * the relay on TCPClient.SERVERPORT. The helpers go through the handshake in order: the app sends
 * X, the email, | and the password; the server answers AUTH_OK; the app sends C; the server echoes
 * C; and the status shows the connected text. Reads and accepts time out after five seconds, so a
 * missing line fails the test instead of hanging, and the sockets are closed after each test.
 */
package br.com.melveto.ntcomdsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

// The keypad screen, its menu, settings and the relay connection
@RunWith(RobolectricTestRunner.class)
public class KeypadTest extends AppTestBase {
	private ServerSocket relay;
	private Socket peer;
	private BufferedReader fromApp;

	@After
	public void closeRelay() throws IOException {
		if (peer != null) peer.close();
		if (relay != null) relay.close();
	}

	// plays the relay server at dsc.ntcom.example:8081 (stubs/hosts points it at 127.0.0.1)
	private void openRelay() throws IOException {
		relay = new ServerSocket();
		// Set before bind so the next test can bind the same port while the previous socket is
		// still in TIME_WAIT.
		relay.setReuseAddress(true);
		relay.bind(new InetSocketAddress("127.0.0.1", TCPClient.SERVERPORT));
		// Limits accept to five seconds when the app never connects.
		relay.setSoTimeout(5000);
	}

	private void acceptApp(String login) throws Exception {
		peer = relay.accept();
		peer.setSoTimeout(5000);
		fromApp = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		// The first line from the app must be its login.
		assertEquals(login, fromApp.readLine());
	}

	private void toApp(String message) throws IOException {
		// The message is written and flushed in one go, so the app receives the whole line at
		// once.
		peer.getOutputStream().write((message + "\n").getBytes());
		peer.getOutputStream().flush();
	}

	private void login(String password) throws Exception {
		openRelay();
		// commit writes synchronously, so the account is stored before MainActivity starts and
		// reads it.
		prefs.edit().putString("email", "a@b").putString("senha", password).commit();
		start();
		click("Connect");
		acceptApp("Xa@b|" + password);
	}

	private void connect() throws Exception {
		login("pw");
		toApp("AUTH_OK");
		// After AUTH_OK the app must send C; echoing C is what makes the status show connected.
		assertEquals("C", fromApp.readLine());
		toApp("C");
		waitFor(() -> "Connected to remote keyboard!".equals(text(R.id.textView2)));
	}

	@Test
	public void startShowsKeypadScreen() {
		// Zone labels come from the LBLZone preferences, which are read at start.
		prefs.edit().putString("LBLZone1", "Door").commit();
		start();
		assertEquals("", text(R.id.textViewLog));
		assertEquals("Door", text(R.id.textViewLBL1));
		// With no connection, Disconnect starts disabled and every LED is off.
		assertFalse(activity.findViewById(R.id.buttonD).isEnabled());
		for (int id : ALL_LEDS) assertEquals(R.drawable.led_apagado, led(id));
	}

	@Test
	public void menuClearAboutExit() {
		start();
		// The message reaches the log only once the main looper runs, so idle comes before the
		// check.
		GCMCommonUtilities.displayMessage(activity, "old line");
		idle();
		assertEquals("old line\n", text(R.id.textViewLog));
		shadowOf(activity).clickMenuItem(R.id.options_clear);
		assertEquals("", text(R.id.textViewLog));
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Version 1.0 "));
		shadowOf(activity).clickMenuItem(R.id.options_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherAppsCannotWriteTheStatusOrLog() throws Exception {
		start();
		// Installs a second package and sends the display broadcast from its context, addressed to
		// this app. Both the log and the status must stay empty.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		activity.createPackageContext("com.other", 0).sendBroadcast(new Intent(GCMCommonUtilities.DISPLAY_MESSAGE_ACTION)
				.setPackage(activity.getPackageName()).putExtra("message", "spoofed").putExtra("message_status", "spoofed"));
		idle();
		assertEquals("", text(R.id.textViewLog));
		assertEquals("", text(R.id.textView2));
	}

	@Test
	public void settingsSaveTheAccountThatConnectSends() throws Exception {
		openRelay();
		start();
		// The menu item only queues an activity start; the test builds PrefsActivity from that
		// intent itself.
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, opened).setup().get();
		for (String key : new String[] {"email", "senha", "conn_startup", "lst_modelo_painel", "push_flag", "HB_flag", "lst_sirene", "lst_sirene_other"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		ListPreference siren = (ListPreference) settings.findPreference("lst_sirene_other");
		// The other-siren list stores the values 0 to 3.
		assertEquals(Arrays.asList("0", "1", "2", "3"), Arrays.asList(siren.getEntryValues()));
		((EditTextPreference) settings.findPreference("email")).setText("me@home");
		((EditTextPreference) settings.findPreference("senha")).setText("secret");
		// Connect reads the values the settings just saved, as the login line received next shows.
		click("Connect");
		acceptApp("Xme@home|secret");
	}

	@Test
	public void connectShowsConnectedAndEnablesDisconnect() throws Exception {
		connect();
		idle();
		assertTrue(activity.findViewById(R.id.buttonD).isEnabled());
	}

	@Test
	public void connectChecksTheAccountFirst() {
		start();
		click("Connect");
		// The account checks run in this order: a missing account, an email of 51 chars (more than
		// 50), then a password of 31 chars (more than 30). Each check shows its own toast.
		assertEquals("Acess menu/config and fill your email and password.", ShadowToast.getTextOfLatestToast());
		prefs.edit().putString("email", "x".repeat(51)).putString("senha", "pw").commit();
		click("Connect");
		assertEquals("Your email must contains max 50 chars.", ShadowToast.getTextOfLatestToast());
		prefs.edit().putString("email", "a@b").putString("senha", "p".repeat(31)).commit();
		click("Connect");
		assertEquals("Your password must contains max 30 chars.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordLeavesTheAppDisconnected() throws Exception {
		login("bad");
		// Closing the socket without AUTH_OK must leave the status disconnected and Disconnect
		// disabled.
		peer.close();
		waitFor(() -> "Disconnected".equals(text(R.id.textView2)));
		assertFalse(activity.findViewById(R.id.buttonD).isEnabled());
	}

	@Test
	public void unreachableServerIsLogged() throws Exception {
		// No relay is listening, so the connection is refused and the exception text goes to the
		// log.
		prefs.edit().putString("email", "a@b").putString("senha", "pw").commit();
		start();
		click("Connect");
		waitFor(() -> text(R.id.textViewLog).startsWith("TCP error: java.net.ConnectException"));
	}

	@Test
	public void ledLineLightsAndBlinksTheLeds() throws Exception {
		connect();
		// As the asserts read it, Listo is 1 and turns green, Armado is 2 and blinks red, Sistema
		// is 0 and stays off, LED1 is 1 and turns red, and LED2 is 0 and stays off.
		toApp("LED120100000001");
		waitFor(() -> led(R.id.imageViewListo) == R.drawable.led_verde);
		assertEquals(R.drawable.led_rojo, led(R.id.imageViewLED1));
		assertEquals(R.drawable.led_apagado, led(R.id.imageViewSistema));
		assertEquals(R.drawable.led_apagado, led(R.id.imageViewLED2));
		// Blinking is shown by waiting for Armado to turn red and then off again.
		waitFor(() -> led(R.id.imageViewArmado) == R.drawable.led_rojo);
		waitFor(() -> led(R.id.imageViewArmado) == R.drawable.led_apagado);
	}

	@Test
	public void keysReachTheServer() throws Exception {
		connect();
		// Each digit key sends its own text, and Panic sends P.
		click("1");
		assertEquals("1", fromApp.readLine());
		click("Panic");
		assertEquals("P", fromApp.readLine());
	}

	@Test
	public void disconnectTurnsTheLedsOff() throws Exception {
		connect();
		toApp("LED100100000000");
		waitFor(() -> led(R.id.imageViewLED1) == R.drawable.led_rojo);
		activity.findViewById(R.id.buttonD).performClick();
		waitFor(() -> "Disconnected".equals(text(R.id.textView2)));
		// Runs any tasks still posted, so the LED reset is on screen before the check.
		idle();
		for (int id : ALL_LEDS) assertEquals(R.drawable.led_apagado, led(id));
		assertFalse(activity.findViewById(R.id.buttonD).isEnabled());
	}

	@Test
	public void webButtonOpensThePanelForTheAccount() {
		prefs.edit().putString("email", "a@b").putString("senha", "c").commit();
		start();
		// No connection is made first; the URL comes only from the stored email and password.
		click("Web");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// "a@b|c" XOR "CHANG" (the key's first five chars) = 22 08 23 32 24
		assertEquals("http://dsc.dsc-panel.example/painel.aspx?auth=2208233224", browser.getDataString());
	}
}
