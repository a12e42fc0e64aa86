package com.PrireRel.SafestSms.PushMessaging;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.UserInterface.MainActivity;
import com.PrireRel.SafestSms.sbTelephony.SmsReceiver;
import com.PrireRel.SafestSms.sbTelephony.SmsReceiverService;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InboundPushBroadcastReceiver extends WakefulBroadcastReceiver {

	String DEBUG_TAG = InboundPushBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {

			if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
				//	hand the received message to the group conversation service
				ComponentName comp = new ComponentName(context.getPackageName(), GroupConversationService.class.getName());

				//	Start the service, keeping the device awake while it is launching
				startWakefulService(context, (intent.setComponent(comp)));
				setResultCode(Activity.RESULT_OK);

				Bundle extras = intent.getExtras();
				StringBuilder msgStr = new StringBuilder();
				String msg = "";
				// Every extra is appended to msgStr, but only the "default" key becomes msg.
				// Without that key msg stays empty, splits to one part and takes the notification
				// path.
				for (String key: extras.keySet()) {
					msgStr.append(String.format("%s=%s", key, extras.getString(key))+ '\n');
					if (key.equals("default"))
						msg = extras.getString(key);
				}
				//	look for the presence of a delimiter to determine whether to pass the
				//	message on to the receiver service or to display it as a notification...
				String[] msgArray = msg.split(";", 3);
				// With a limit of 3, only the first two semicolons split. For example, "a;b;c;d"
				// gives "a", "b" and "c;d".
				if (msgArray.length == 3){
					// setComponent changes the received intent itself, so the same intent is now
					// addressed to SmsReceiverService.
					comp = new ComponentName(context.getPackageName(), SmsReceiverService.class.getName());
					startWakefulService(context, (intent.setComponent(comp)));
					setResultCode(Activity.RESULT_OK);

					//	short-circuit to talk directly to the service
					String from = msgArray[0];

					Intent saveIntent = new Intent();
					// code to fire the intent to save the message value and the from value
					saveIntent.setAction("android.provider.Telephony.ENCRYPTED_MESSAGE_RECEIVED_ACTION");
					saveIntent.setClass(context, SmsReceiverService.class);
					saveIntent.putExtra("address", from);
					// Only the first and third fields are forwarded; the middle field is dropped.
					saveIntent.putExtra("message", msgArray[2]);
					context.startService(saveIntent);
				}
				else {
					// go ahead and see if we can create a full notification
					intent.setClass(context, MainActivity.class);

					PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
							intent, 0);
					NotificationCompat.Builder notBuilder =
							new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("My notification")
					.setContentText(msg)
					.setContentIntent(contentIntent);

					Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					notBuilder.setSound(alarmSound);
					notBuilder.setAutoCancel(true);

					// Create Notification Manager
					NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					// Build Notification with Notification Manager
					notificationmanager.notify(1000001, notBuilder.build()); //Notification Number
				}
			}

			if (intent.getAction().equals("com.ThumbFly.NEW_KEY")) {
				try {
					JSONObject json;
					String action = intent.getAction();
					String channel = intent.getExtras().getString("com.parse.Channel");
					json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

					Log.d(DEBUG_TAG, "got action " + action + " on channel " + channel + " with:");
					Iterator itr = json.keys();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						Log.d(DEBUG_TAG, "..." + key);
					}
					
					// The incoming intent is reused, so its original extras travel along with the
					// added ones.
					intent.setAction("android.provider.Telephony.KEY_RECEIVED_ACTION");
					intent.setClass(context, SmsReceiver.class);
					// A missing key throws a JSONException, which is caught below, so nothing is
					// broadcast.
					intent.putExtra("address", json.getString("address"));
					intent.putExtra("key_value", json.getString("keyvalue"));
					context.sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
