package com.galrerio.android.dna.Chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.AppPreferences;

/**
 * The chat session with a teacher: shows each line the server delivers, sends what the pupil types
 * and leaves the session.
 */
public class ChatDialog extends Activity {

    /**
     * Set when the pupil leaves; SettingsManager drops chat events until the next join clears it.
     */
    public static boolean chatLeft = false;
    /**
     * The member who joined last; SettingsManager skips the server's echo of that name.
     */
    public static String currentMember;

    private TextView conversationView;
    private EditText chatInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_dialog);

        conversationView = findViewById(R.id.chatConversation);
        chatInput = findViewById(R.id.chatInput);

        findViewById(R.id.chatSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = chatInput.getText().toString();
                // An empty input is neither sent nor echoed.
                if (!text.isEmpty()) {
                    MainActivity.SendTextToChatSession(text);
                    appendLine(getString(R.string.chat_dialog_you) + " " + text);
                    chatInput.setText("");
                }
            }
        });

        findViewById(R.id.chatLeave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MainActivity().LeaveChatSession();
                // Set once the leave call returns, so deferred chat events for this session are
                // dropped from then on.
                chatLeft = true;
                finish();
            }
        });

        showEvent(getIntent());
    }

    /**
     * Events for a dialog that is already running arrive here and are appended to the same
     * conversation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showEvent(intent);
    }

    private void showEvent(Intent intent) {
        String command = intent.getStringExtra("ChatCommand");
        // A close ends the dialog at once, and any text in that event is not shown.
        if ("eChatCmdClose".equals(command)) {
            finish();
            return;
        }
        if ("eChatCmdJoin".equals(command)) {
            // The member is recorded before the event's text is appended.
            currentMember = intent.getStringExtra("ChatTextJoin");
        }
        String text = intent.getStringExtra("ChatText");
        if (text != null && !text.isEmpty()) {
            appendLine(text);
        }
    }

    private void appendLine(String line) {
        // The separator goes only between lines, so the view never starts with a blank line.
        if (conversationView.length() > 0) {
            conversationView.append("\n");
        }
        conversationView.append(line);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visible from onResume until onStop, not onPause, so a dialog that is partly covered
        // still counts as shown.
        AppPreferences.setChatDialogVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppPreferences.setChatDialogVisible(false);
    }
}
