/*
 * Starts the chat dialog or message display activities from any Context, passing everything
 * through intent extras. Nothing is launched when the required strings are null.
 */
package com.galrerio.android.dna.util;

import android.content.Context;
import android.content.Intent;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.Chat.ChatDialog;
import com.galrerio.android.dna.Messaging.DisplayMessage;
import com.galrerio.android.dna.R;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

public class ChatIntents {

    public static void openChatDialog(Context context, String data, String cmd) {
        if (data != null && cmd != null) {
            Intent intent = new Intent(context, ChatDialog.class);

            // For close and leave commands, the raw name goes in "ChatTextLeft". "ChatText" holds
            // the name followed by the localized "has left" text, or stays empty when the name is
            // empty.
            if (cmd.equals("eChatCmdClose")  ||
                cmd.equals("eChatCmdLeave")) {
                intent.putExtra("ChatTextLeft", data);
                if (data.equals("")) {
                    intent.putExtra("ChatText", "");
                }
                else {
                    data = data + " " + App.applicationContext.getString(R.string.chat_dialog_has_left);
                    intent.putExtra("ChatText", data);
                }
            }
            else if (cmd.equals("eChatCmdJoin")) {
                // A join puts the raw name in "ChatTextJoin" and the name plus the localized "has
                // joined" text in "ChatText". Any other command passes the data through unchanged.
                intent.putExtra("ChatTextJoin", data);
                data = data + " " + App.applicationContext.getString(R.string.chat_dialog_has_joined);
                intent.putExtra("ChatText", data);
            }
            else {
                intent.putExtra("ChatText", data);
            }

            intent.putExtra("ChatCommand", cmd);
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, for example
            // the application or a service.
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

    /**
     * Only message and from are checked for null, and duration and iconId are passed as strings
     * even when they are null.
     */
    public static void showMessage(Context context, String message, String from, String duration, String iconId) {
        if (message != null && from != null) {
            Intent intent = new Intent(context, DisplayMessage.class);
            intent.putExtra("messageText", message);
            intent.putExtra("messageFrom", from);
            intent.putExtra("messageTimeOut", duration);
            intent.putExtra("messageIconType", iconId);
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }
}
