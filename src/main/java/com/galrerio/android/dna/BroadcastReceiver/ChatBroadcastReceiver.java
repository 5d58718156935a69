package com.galrerio.android.dna.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrerio.android.dna.Chat.ChatDialog;
import com.galrerio.android.dna.util.ChatIntents;
import com.galrerio.android.dna.util.FormatUtils;

/**
 * Deferred delivery of a chat event while no screen of the app shows: opens the chat dialog as the
 * direct path does, unless the chat was left.
 */
public class ChatBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is read when the broadcast is delivered, not when it was scheduled, so a chat
        // left in the meantime stays closed.
        if (!ChatDialog.chatLeft) {
            // Only the text extra goes through toUtf8; the command extra is passed on as it
            // arrived.
            ChatIntents.openChatDialog(context, FormatUtils.toUtf8(intent.getStringExtra("ChatText")), intent.getStringExtra("ChatCommand"));
        }
    }
}
