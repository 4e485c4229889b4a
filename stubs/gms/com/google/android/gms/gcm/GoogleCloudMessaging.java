/*
 * Stand-in for Google Play services' GoogleCloudMessaging (no registry here serves play-services-gcm).
 * register() gives this device a new registration id of its own; pushes reach the app as the
 * com.google.android.c2dm.intent.RECEIVE broadcast, whose message type getMessageType() reads.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		// The sender ids are ignored and nothing is thrown, while the library asks Google's
		// servers and throws IOException when that fails.
		return UUID.randomUUID().toString();
	}

	// Nothing is kept on this side: the app tells its own server (GCMServerUtilities.unregister)
	public void unregister() throws IOException {
	}

	// A received push without a message_type extra is a regular message
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
