/*
 * Posts a notification for a received message that opens DisplayMessage when tapped. The message
 * details travel as intent extras inside a one-shot PendingIntent with a random request code. The
 * NotificationManager is fetched on the first call and kept for later calls. NotificationHelper
 * posts the notification on the message channel, using the numeric messageNotifyId as the
 * notification id.
 */
package com.galrerio.android.dna.Messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galrerio.android.dna.DNAService.NotificationHelper;
import com.galrerio.android.dna.R;

import java.util.Random;

public class MessageNotifier {


	private NotificationManager notificationManager;

	public MessageNotifier() {
		notificationManager = null;
	}

	/**
	 * nextInt(9999) yields 0..9998, so the result is 1..9999. Calls can repeat a value.
	 */
	private int randomRequestCode() {
		Random r = new Random();
		return r.nextInt(9999) + 1;
	}

	public void showNotification(Context context, String messageText, String messageFrom, String messageTimeOut, String messageIconType, String messageNotifyId) {
		if(notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		

		Intent messageIntent = new Intent(context, DisplayMessage.class);
		messageIntent.putExtra("messageText", messageText);
		messageIntent.putExtra("messageFrom", messageFrom);
		messageIntent.putExtra("messageTimeOut", messageTimeOut);
		messageIntent.putExtra("messageIconType", messageIconType);
		// The extra keys must match the ones DisplayMessage reads in onCreate.
		messageIntent.putExtra("messageNotificationID", messageNotifyId);

		messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// PendingIntent that will start the DisplayMessage activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				randomRequestCode(), // random int for request code
				messageIntent, PendingIntent.FLAG_ONE_SHOT);

		String notificationText = context
				.getString(R.string.notification_message_received);
		String notificationTitle = context
				.getString(R.string.notification_message_title);

		NotificationHelper notificationHelper = new NotificationHelper();
		// messageNotifyId must be a numeric string: Integer.valueOf throws on null or non-numeric
		// input. The channel id is the one DisplayMessage deletes or cancels against.
		notificationHelper.setupNotification( context, pendingIntent,  notificationTitle, notificationText, "com.galrerio.android.dna.NOTIFICATION_CHANNEL_MESSAGE_ID", Integer.valueOf(messageNotifyId), false, false, null);
	}

}
