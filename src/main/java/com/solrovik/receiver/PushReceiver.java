/*
 * Handles Parse push broadcasts: a received push has its JSON payload parsed and a message screen
 * started with its alert text, other actions go to the Parse base receiver, and opening a push
 * starts the requests screen carrying the push extras.
 */
package com.solrovik.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrovik.NotifyPushRecievedActivity;
import com.solrovik.RequestsActivity;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

public class PushReceiver extends ParsePushBroadcastReceiver {

	private final static String logTag = "SolroVik.Push";

	@Override
	public void onPushOpen(Context context, Intent intent) {
		
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setClass(context, RequestsActivity.class);
		// A receiver context has no activity task, so the new task flag is needed to start an
		// activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(intent.getExtras());
		context.startActivity(i);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals("com.parse.push.intent.RECEIVE")) {

			String pushData = intent.getStringExtra("com.parse.Data");

			if (pushData != null) {
				try {
					JSONObject json = new JSONObject(pushData);
					// optString gives an empty string when alert is absent, so the screen still
					// opens, just without the message extra.
					String alert = json.optString("alert");
					
					Intent newIntent = new Intent(Intent.ACTION_MAIN);
					if (alert != null && !alert.isEmpty()) {
						newIntent.putExtra(NotifyPushRecievedActivity.MESSAGE_EXTRA_KEY, alert);
					}
					newIntent.setClass(context.getApplicationContext(),
							NotifyPushRecievedActivity.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(newIntent);
				} catch (Exception e) {
					Log.e(logTag, "Exception: ", e);
				}
			}
		} else {
			// Opened pushes reach onPushOpen through the Parse receiver.
			super.onReceive(context, intent);
		}
	}
	
}
