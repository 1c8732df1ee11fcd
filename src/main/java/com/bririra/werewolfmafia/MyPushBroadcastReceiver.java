package com.bririra.werewolfmafia;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance; callers toggle it to gate pushes.
     */
    private static boolean active = false;

    public static boolean getActive() {
	return active;
    }

    public static void setActive(final boolean active) {
	MyPushBroadcastReceiver.active = active;
    }

    /**
     * Returns no notification, so nothing is shown for a push.
     */
    @Override
    protected Notification getNotification(final Context context, final Intent intent) {
	Log.d("MyPushBroadcastReceiver", "Notification opened");
	// Returning null keeps the library from posting a notification; pushes are handled in
	// onPushReceive instead.
	return null;
    }

    @Override
    protected void onPushOpen(final Context context, final Intent intent) {
	Log.d("MyPushBroadcastReceiver", "Push opened");
    }

    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
	// only act on pushes while the receiver is marked active
	if (active) {
	    // push data is in JSON format
	    final JSONObject data = this.getDataFromIntent(intent);
	    final Intent intent2open = new Intent(context, GamePlayer.class);
	    // started from a receiver, so it needs a new task; reuse GamePlayer
	    // if it is already on top
	    intent2open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent2open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // Empty command is passed on when the data is absent or has no "command" field.
	    String command = "";
	    if (data != null) {
		try {
		    command = data.getString("command");
		} catch (final JSONException e) {
		    e.printStackTrace();
		}
	    }
	    Log.d("MyPushBroadcastReceiver", command);
	    intent2open.putExtra("command", command);
	    context.startActivity(intent2open);
	}
    }

    public static final String PARSE_DATA_KEY = "com.parse.Data";

    private JSONObject getDataFromIntent(final Intent intent) {
	Log.d("MyPushBroadcastReceiver", "Got data from intent");
	JSONObject data = null;
	try {
	    // Throws NullPointerException if the intent has no extras at all.
	    if (intent.getExtras().getString(PARSE_DATA_KEY) != null) {
		data = new JSONObject(intent.getExtras().getString(PARSE_DATA_KEY));
	    }
	} catch (final JSONException e) {
	}
	return data;
    }

}
