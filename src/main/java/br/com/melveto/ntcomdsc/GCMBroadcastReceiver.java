/*
 * Turns the push broadcast into an explicit start of GCMIntentService with the same intent, so the
 * service receives the broadcast's extras, such as message.
 */
package br.com.melveto.ntcomdsc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

// Hands each GCM message (com.google.android.c2dm.intent.RECEIVE) to GCMIntentService
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, GCMIntentService.class));
		context.startService(intent);
	}
}
