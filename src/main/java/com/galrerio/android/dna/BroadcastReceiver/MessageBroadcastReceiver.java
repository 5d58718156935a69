package com.galrerio.android.dna.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrerio.android.dna.Messaging.MessageNotifier;
import com.galrerio.android.dna.util.FormatUtils;

/**
 * Deferred delivery of a teacher's message while no screen of the app shows: the text, still base64
 * as the server sent it, is decoded and posted as a notification that opens DisplayMessage.
 */
public class MessageBroadcastReceiver extends BroadcastReceiver {

    /**
     * The request code of the message alarm, so a newer message replaces the notification of one
     * not yet read.
     */
    private static final String MESSAGE_NOTIFICATION_ID = "3872";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the text is decoded here. Sender, timeout and icon type pass through as strings,
        // and any missing extra arrives as null.
        new MessageNotifier().showNotification(context,
                FormatUtils.decodeBase64(intent.getStringExtra("messageText")),
                intent.getStringExtra("messageFrom"),
                intent.getStringExtra("messageTimeOut"),
                intent.getStringExtra("messageIconType"),
                MESSAGE_NOTIFICATION_ID);
    }
}
