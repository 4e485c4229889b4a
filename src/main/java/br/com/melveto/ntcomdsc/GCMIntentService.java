/*
 * Runs each incoming push intent on a worker thread, keeps only regular data messages, and parses
 * the "message" extra by its three-letter prefix. ALM alarm records and TXT text become display
 * text, and LBL records replace eight stored zone labels and ask the screen to reload. Display
 * text goes to a system notification when the stored isInForeground flag is false, or to the
 * in-app display broadcast when it is true. The notification sound comes from the first character
 * of a stored preference. The registration callbacks show a status string and pass the id to
 * GCMServerUtilities.
 */
package br.com.melveto.ntcomdsc;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {

	public static final String TAG = "GCM Demo";

	// Constructor
	public GCMIntentService() {
		// IntentService uses this name for its worker thread.
		super("GCMIntentService");
	}

	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered");
		GCMCommonUtilities.displayMessage(context,
				getString(R.string.gcm_registered));
		GCMServerUtilities.register(context, registrationId);
	}

	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		GCMCommonUtilities.displayMessage(context,
				getString(R.string.gcm_unregistered));
		GCMServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Send-error and deleted types fall through silently, and only MESSAGE type reaches
		// onMessage, with the application context.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; only regular messages
			 * are handled.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				/*
				 * It's an error.
				 */
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				/*
				 * Deleted messages on the server.
				 */
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				onMessage(getApplicationContext(), intent);
			}
		}

	}

	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");

		String Type = "";
			String Event = "";
		String Partition = "";
			String Zone = "";
		String AreaName = "";
		String TimeStamp = "";
		String Message = "";
		
		// Every later branch reads msg directly, and the three prefix checks are independent, so a
		// message matching none leaves Message empty and shows nothing.
		String msg = intent.getExtras().getString("message");
		
		 // ALM fields split on '|' are type, partition, zone, event, area name, timestamp and
		 // text, and missing trailing fields stay empty. For example
		 // "ALM|1|05|E130|Sala|10:00|Open" gives Event "E130" and Message "10:00 Open".
		 // String.split drops trailing empty fields, so "ALM|1||" has only two.
		 if (msg.startsWith("ALM")) {
			 if(msg.split("\\|").length > 0)
				 Type = msg.split("\\|")[0];
			 if(msg.split("\\|").length > 1)
				 Partition = msg.split("\\|")[1];
			 if(msg.split("\\|").length > 2)
				 Zone = msg.split("\\|")[2];
			 if(msg.split("\\|").length > 3)
				 Event = msg.split("\\|")[3];
			 if(msg.split("\\|").length > 4)
	 			 AreaName= msg.split("\\|")[4];
			 if(msg.split("\\|").length > 5)
				 TimeStamp = msg.split("\\|")[5];
			 if(msg.split("\\|").length > 6)
	 			 Message= msg.split("\\|")[6];
			 // Message starts as "" and is never null, so the timestamp and a space are always
			 // prepended and the text is never empty after this.
			 if (Message != null)
				 Message = TimeStamp + " " + Message;
		 }
		 
		 // Type is the first field, and Message is everything after the first four characters:
		 // "TXT|Hello" gives "Hello".
		 if (msg.startsWith("TXT")) {
			 if(msg.split("\\|")[0] != null)
				 Type = msg.split("\\|")[0];

			 Message= msg.substring(4);
		 }
		 
		 // Fields 1 to 8 become zone labels. A missing field stores an empty string, so each LBL
		 // message overwrites all eight keys.
		 if (msg.startsWith("LBL")) {
			 String LBLZone1 = "";
			 String LBLZone2 = "";
			 String LBLZone3 = "";
			 String LBLZone4 = "";
			 String LBLZone5 = "";
			 String LBLZone6 = "";
			 String LBLZone7 = "";
			 String LBLZone8 = "";

			 if(msg.split("\\|")[0] != null)
				 Type = msg.split("\\|")[0];
			 if(msg.split("\\|").length > 1)
				 LBLZone1 = msg.split("\\|")[1];
			 if(msg.split("\\|").length > 2)
				 LBLZone2 = msg.split("\\|")[2];
			 if(msg.split("\\|").length > 3)
				 LBLZone3 = msg.split("\\|")[3];
			 if(msg.split("\\|").length > 4)
				 LBLZone4 = msg.split("\\|")[4];
			 if(msg.split("\\|").length > 5)
				 LBLZone5 = msg.split("\\|")[5];
			 if(msg.split("\\|").length > 6)
				 LBLZone6 = msg.split("\\|")[6];
			 if(msg.split("\\|").length > 7)
				 LBLZone7 = msg.split("\\|")[7];
			 if(msg.split("\\|").length > 8)
				 LBLZone8 = msg.split("\\|")[8];

			 final SharedPreferences prefs = PreferenceManager
					 .getDefaultSharedPreferences(context);

			 SharedPreferences.Editor prefEditor = prefs.edit();
			 prefEditor.putString("LBLZone1", LBLZone1);
			 prefEditor.putString("LBLZone2", LBLZone2);
			 prefEditor.putString("LBLZone3", LBLZone3);
			 prefEditor.putString("LBLZone4", LBLZone4);
			 prefEditor.putString("LBLZone5", LBLZone5);
			 prefEditor.putString("LBLZone6", LBLZone6);
			 prefEditor.putString("LBLZone7", LBLZone7);
			 prefEditor.putString("LBLZone8", LBLZone8);
			 // commit writes synchronously, so the labels are saved before the reload broadcast
			 // below is sent.
			 prefEditor.commit();
			 
			 // Clearing Message means a label update never notifies or displays anything.
			 Message = "";
			 
			 
			 //notify to front if any
				Intent intentR = new Intent(GCMCommonUtilities.RELOAD_DISPLAY_ACTION);
				intentR.setPackage(context.getPackageName());
				context.sendBroadcast(intentR);

		 }

		String lst_sirene;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Regular events use the "lst_sirene_other" sound setting, which defaults to "1".
		lst_sirene = prefs.getString("lst_sirene_other", "1");

		final boolean HB_flag = prefs.getBoolean("HB_flag", false);
		boolean var_gen_not = true;


		// Notification is suppressed only for E700 or R700 events while HB_flag is false. Event
		// stays empty for TXT and LBL, so those always pass.
		if (HB_flag==true || (!(Event.compareTo("E700") == 0 | Event
				.compareTo("R700") == 0)))
			var_gen_not = true;
		else
			var_gen_not = false;


		// E130 and R130 events use the separate "lst_sirene" setting instead.
		if (Event.compareTo("E130") == 0 | Event.compareTo("R130") == 0)
			lst_sirene = prefs.getString("lst_sirene", "1");

		boolean isInForeground = prefs.getBoolean("isInForeground", false);
		
		// In the background both the flag and non-empty text are needed. In the foreground only
		// non-empty text is checked, so an E700 event is still displayed.
		if (isInForeground == false) {
			if (var_gen_not == true && !Message.isEmpty()) {
				// Only the first character of the setting chooses the sound, for example "2" picks
				// juporibemte.
				generateNotification(context, Message, lst_sirene.charAt(0));
			} // var_gen_not
		} else if (!Message.isEmpty())
			GCMCommonUtilities.displayMessage(context, Message);
	
	}

	/**
	 * The single fixed id makes each new notification replace the one before it.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	/**
	 * Tapping opens MainActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is brought
	 * forward rather than stacked again.
	 */
	static void generateNotification(Context context, String message, char lst_sirene) {
		String title = context.getString(R.string.app_name);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setContentIntent(intent).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(message);

		mBuilder.setAutoCancel(true);
		mBuilder.setPriority(Notification.PRIORITY_HIGH);
		// The defaults leave out sound, so the sound set below is the only one played, and '0'
		// gives a silent notification.
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		
		// '1' to '3' play on the alarm stream. Any other character plays ting2 on the ring stream
		// instead.
		switch (lst_sirene) {
		case '0':  
			break;
		case '1':  
			mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ting2), AudioManager.STREAM_ALARM);
			break;
		case '2':  
			mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.juporibemte), AudioManager.STREAM_ALARM);
			break;
		case '3':  
			mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.girl_saying_someone_beep), AudioManager.STREAM_ALARM);
			break;
		default:   
			mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ting2), AudioManager.STREAM_RING);
			break;


		}   		
		
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * This builds a big-text notification under the same NOTIFICATION_ID, so it replaces any
	 * notification from generateNotification.
	 */
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("GCM Notification")
						.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(msg))
								.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

}
