package com.galrerio.android.dna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerio.android.dna.Chat.ChatDialog;
import com.galrerio.android.dna.Messaging.DisplayMessage;
import com.galrerio.android.dna.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;

import standin.NativeAgentStandIn;

public class AgentEventTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps the body in an AgentEvent element, delivers it through a new MainActivity and returns
     * the app's reply string.
     */
    private static String event(String xml) {
        return NativeAgentStandIn.deliverEvent(new MainActivity(), "<AgentEvent>" + xml + "</AgentEvent>");
    }

    private Intent nextStartedActivity() {
        // Idling the main looper first records activity starts that the event handler posted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Fires the next scheduled alarm, then runs the main looper so its broadcast is handled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInventoryRequestSendsTheHardwareInventory() throws Exception {
        AppPreferences.setUserName("pupil");
        // Component 3's update cycle is answered "CC" at once. The inventory is sent later, so the
        // test waits for the call.
        assertEquals("CC", event("<ComponentUpdateCycle><ComponentID>3</ComponentID></ComponentUpdateCycle>"));
        until(() -> NativeAgentStandIn.calls("SendHardwareInventoryToServer").size() == 1);
        String xml = NativeAgentStandIn.calls("SendHardwareInventoryToServer").get(0).args.get(0);
        // The inventory reports the user name stored in AppPreferences.
        assertTrue(xml.startsWith("<AndroidDnaAgent>    <HardwareInventory>"));
        assertTrue(xml.contains("<LoggedOnUser>pupil</LoggedOnUser>"));
    }

    @Test
    public void aSoftwareInventoryRequestSendsTheLaunchableApps() throws Exception {
        // Client command 19 for component 4 asks for the software inventory and is also answered
        // "CC".
        assertEquals("CC", event("<ClientCommand>19</ClientCommand><ComponentId>4</ComponentId><CommandCode>1</CommandCode>"));
        until(() -> NativeAgentStandIn.calls("SendSoftwareInventoryToServer").size() == 1);
        String xml = NativeAgentStandIn.calls("SendSoftwareInventoryToServer").get(0).args.get(0);
        assertTrue(xml, xml.contains("<Name>DNA Browser</Name>"));
        assertTrue(xml, xml.contains("<Publisher>Galrerio</Publisher>"));
    }

    @Test
    public void aMessageIsShownAtOnceOrAsANotificationWhenNoScreenOfTheAppShows() throws Exception {
        // The agent sends message text Base64-encoded from UTF-8 bytes.
        String text = Base64.encodeToString("Lunch is at noon".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String message = "<MessageText>" + text + "</MessageText><From>Mr Jones</From><TimeOut>30</TimeOut><IconType>48</IconType>";

        AppPreferences.setPageContainerVisible(true);
        // While a screen of the app shows, the reply is empty and the message screen is started
        // directly.
        assertEquals("", event(message));
        Intent shown = nextStartedActivity();
        assertEquals("Lunch is at noon", shown.getStringExtra("messageText"));

        AppPreferences.setPageContainerVisible(false);
        // With no screen of the app showing, the message waits for an alarm. It then becomes
        // notification 3872, whose tap opens the same message screen.
        event(message);
        fireNextAlarm();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(3872);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Lunch is at noon", opened.getStringExtra("messageText"));

        DisplayMessage dialog = Robolectric.buildActivity(DisplayMessage.class, opened).setup().get();
        assertEquals("Lunch is at noon", ((TextView) dialog.findViewById(R.id.messageText)).getText().toString());
        // Icon type 48 is shown as the exclamation icon.
        assertEquals(R.mipmap.exclamation, shadowOf(((ImageView) dialog.findViewById(R.id.messageIcon)).getDrawable()).getCreatedFromResId());
        assertTrue(AppPreferences.isMessageDialogVisible());
        // TimeOut 30 closes the message screen by itself after 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aChatIsShownJoinedAnsweredAndLeft() throws Exception {
        AppPreferences.setPageContainerVisible(true);
        event("<ChatCommand>2</ChatCommand><ChatText>Mr Jones</ChatText>");
        Intent joined = nextStartedActivity();
        ActivityController<ChatDialog> controller = Robolectric.buildActivity(ChatDialog.class, joined).setup();
        ChatDialog chat = controller.get();
        TextView conversation = chat.findViewById(R.id.chatConversation);
        assertEquals("Mr Jones has joined the chat", conversation.getText().toString());
        // ChatCommand 2 is a join: the ChatText becomes the current member and is announced in the
        // conversation.
        assertEquals("Mr Jones", ChatDialog.currentMember);

        EditText input = chat.findViewById(R.id.chatInput);
        // Send with empty input sends nothing, so only the second click leads to a call.
        chat.findViewById(R.id.chatSend).performClick();
        input.setText("Hello sir");
        chat.findViewById(R.id.chatSend).performClick();
        assertEquals(1, NativeAgentStandIn.calls("SendTextToChatSession").size());
        assertEquals("Hello sir", NativeAgentStandIn.calls("SendTextToChatSession").get(0).args.get(0));
        assertTrue(conversation.getText().toString().endsWith("You: Hello sir"));

        chat.findViewById(R.id.chatLeave).performClick();
        assertEquals(1, NativeAgentStandIn.calls("LeaveChatSession").size());
        assertTrue(chat.isFinishing());
        controller.pause().stop().destroy();
        // After leaving, a chat text (ChatCommand 1) starts no chat screen.
        event("<ChatCommand>1</ChatCommand><ChatText>Are you there?</ChatText>");
        assertNull(nextStartedActivity());

        AppPreferences.setPageContainerVisible(false);
        event("<ChatCommand>2</ChatCommand><ChatText>Ms Patel</ChatText>");
        // With no screen of the app showing, the join waits for an alarm. The chat screen it
        // starts carries the member name in ChatTextJoin.
        fireNextAlarm();
        assertEquals("Ms Patel", nextStartedActivity().getStringExtra("ChatTextJoin"));
    }

    @Test
    public void aUxRequestIsAnsweredWithTheStoredSettingsAndAConnectionTestUpdatesTheState() throws Exception {
        AppPreferences.setSystemSettings("<Settings/>");
        // GetSettings is answered with the stored settings XML. It wins over the update cycle in
        // the same event, which would otherwise answer "CC".
        assertEquals("<Settings/>", event("<UxRequest><RequestName>GetSettings</RequestName></UxRequest>"
                + "<ComponentUpdateCycle><ComponentID>3</ComponentID></ComponentUpdateCycle>"));

        event("<ConnectionTest>1</ConnectionTest><Description>ok</Description>");
        // A passing connection test sets the state asynchronously. A failing one clears it before
        // the event call returns, so that check does not wait.
        until(AppPreferences::isConnectionAvailable);
        event("<ConnectionTest>0</ConnectionTest><Description>lost</Description>");
        assertFalse(AppPreferences.isConnectionAvailable());
    }

    @Test
    public void anUpdateCycleGoesBeforeAClientCommandAndOnlyClientCommand19IsActedOn() throws Exception {
        // No reply for client command 18, for an update cycle of component 7, or for an unclosed
        // ComponentID element.
        assertEquals("", event("<ClientCommand>18</ClientCommand><ComponentId>3</ComponentId><CommandCode>1</CommandCode>"));
        assertEquals("", event("<ComponentUpdateCycle><ComponentID>7</ComponentID></ComponentUpdateCycle>"));
        assertEquals("", event("<ComponentUpdateCycle><ComponentID>3"));
        // The update cycle is acted on even though it arrives with a client command in the same
        // event.
        assertEquals("CC", event("<ComponentUpdateCycle><ComponentID>3</ComponentID></ComponentUpdateCycle>"
                + "<ClientCommand>18</ClientCommand><ComponentId>4</ComponentId><CommandCode>1</CommandCode>"));
        until(() -> NativeAgentStandIn.calls("SendHardwareInventoryToServer").size() == 1);
        // The pause gives worker threads time to show that command 18 sends no software inventory.
        Thread.sleep(200);
        assertEquals(0, NativeAgentStandIn.calls("SendSoftwareInventoryToServer").size());
    }
}
