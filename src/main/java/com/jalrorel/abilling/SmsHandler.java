/*
 * Sends one SMS and turns the radio's sent report into a single boolean callback that carries the
 * caller's extendedInfo back. Each send registers its own receiver on a numbered, unexported
 * action, so reports of separate sends reach separate receivers, and each receiver unregisters
 * itself on its first broadcast.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

public class SmsHandler {

	public interface OnMessageSendResultListener {
		void onMessageSendResult(boolean success, Object extendedInfo);
	}

	private static final String SENT_ACTION = "com.jalrorel.abilling.SMS_SENT";
	/**
	 * Counts sends in this process; each value gives a distinct broadcast action, e.g. the third
	 * send listens on SMS_SENT.3.
	 */
	private static int sentCount = 0;

	/**
	 * Sends the text and reports the radio's sent result to the listener once, with extendedInfo.
	 */
	public static void sendMessage(final Context context, String number, String text,
			final OnMessageSendResultListener listener, final Object extendedInfo) {

		String action = SENT_ACTION + "." + (++sentCount);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Unregistering before reporting makes the receiver one-shot, so the listener
				// hears about this send once.
				context.unregisterReceiver(this);
				listener.onMessageSendResult(getResultCode() == Activity.RESULT_OK, extendedInfo);
			}
		}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);

		// setPackage keeps the broadcast inside this app to match the unexported receiver; since
		// request code 0 is shared, the action string alone keeps each PendingIntent distinct.
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		SmsManager.getDefault().sendTextMessage(number, null, text, sentIntent, null);
	}
}
