// STAND-IN, not the product: the native agent library and the DNA server behind it (see below and README).
package standin;

import com.galrerio.android.dna.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN, not the product: replaces the native library "native-lib" (the system agent) and the
 * school's DNA server behind it, which are not part of this project. It is a Robolectric shadow of
 * MainActivity's native methods, registered in robolectric.properties, and keeps its state in
 * memory. It records what the app sends instead of talking to a server, returns "" (success) for
 * each send, serves the settings this device gets from the file agent-settings.xml beside it,
 * refuses only the URLs and matches only the phrases that a run or test gave it, and can deliver
 * a server event the way the native side does.
 */
@Implements(MainActivity.class)
public class NativeAgentStandIn extends ShadowActivity {

    /**
     * One call the app made: the native method's name and its arguments as text (a buffer is
     * recorded as its byte count).
     */
    public static class Call {
        public final String method;
        public final List<String> args;

        Call(String method, Object... args) {
            this.method = method;
            List<String> texts = new ArrayList<>();
            for (Object arg : args) {
                texts.add(arg instanceof ByteBuffer ? String.valueOf(((ByteBuffer) arg).capacity()) : String.valueOf(arg));
            }
            this.args = texts;
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    private static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private static final Set<String> blockedUrls = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<Integer, Set<String>> phrases = Collections.synchronizedMap(new HashMap<Integer, Set<String>>());
    private static volatile boolean initialised;
    private static volatile String serverAddress;
    private static volatile String userName;

    /**
     * Forgets everything: the state a fresh process of the agent starts with.
     */
    public static void reset() {
        calls.clear();
        blockedUrls.clear();
        phrases.clear();
        initialised = false;
        serverAddress = null;
        userName = null;
    }

    // region What runs and tests read and set

    /**
     * The calls made so far to the given native method, oldest first.
     */
    public static List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.method.equals(method)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    public static void blockUrl(String url) {
        blockedUrls.add(url);
    }

    public static void addPhrase(int source, String phrase) {
        synchronized (phrases) {
            if (!phrases.containsKey(source)) {
                phrases.put(source, new HashSet<String>());
            }
            phrases.get(source).add(phrase.toLowerCase(Locale.ROOT));
        }
    }

    public static String serverAddress() {
        return serverAddress;
    }

    public static String userName() {
        return userName;
    }

    /**
     * Delivers a server event as the native side does: MainActivity's private SystemAgentEvent on
     * the given instance. Returns its reply.
     */
    public static String deliverEvent(MainActivity activity, String eventXml) {
        try {
            Method method = MainActivity.class.getDeclaredMethod("SystemAgentEvent", String.class);
            method.setAccessible(true);
            return (String) method.invoke(activity, eventXml);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    private static String record(String method, Object... args) {
        calls.add(new Call(method, args));
        return "";
    }

    @Implementation
    protected String GetSystemAgentSettings() {
        record("GetSystemAgentSettings");
        try (InputStream in = NativeAgentStandIn.class.getResourceAsStream("agent-settings.xml")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String InitialiseSystemAgent(String serverAddress, String ipAddress, String macAddress, String networkId, String deviceName, String userName, String path) {
        record("InitialiseSystemAgent", serverAddress, ipAddress, macAddress, networkId, deviceName, userName, path);
        if (!serverAddress.matches("[^:\\s]+:\\d+")) {
            return "Invalid server address";
        }
        NativeAgentStandIn.serverAddress = serverAddress;
        NativeAgentStandIn.userName = userName;
        initialised = true;
        return "";
    }

    @Implementation
    protected String DeinitialiseSystemAgent() {
        initialised = false;
        return record("DeinitialiseSystemAgent");
    }

    @Implementation
    protected static String CancelCurrentInitialisation() {
        initialised = false;
        return record("CancelCurrentInitialisation");
    }

    @Implementation
    protected static boolean IsServerAvailable() {
        return initialised;
    }

    @Implementation
    protected static boolean IsPhraseMatch(String text, int source) {
        Set<String> sourcePhrases = phrases.get(source);
        if (sourcePhrases != null && text != null) {
            synchronized (phrases) {
                for (String phrase : sourcePhrases) {
                    if (text.toLowerCase(Locale.ROOT).contains(phrase)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Implementation
    protected static String SendPhraseMatchDetailsToServer(String phraseMatched, String websiteAddress, String websiteTitle, ByteBuffer screenShot, int byteBufferSize, int width, int height) {
        return record("SendPhraseMatchDetailsToServer", phraseMatched, websiteAddress, websiteTitle, screenShot, byteBufferSize, width, height);
    }

    @Implementation
    protected static String SendInternetMeteringToServer(String request) {
        return record("SendInternetMeteringToServer", request);
    }

    @Implementation
    protected static String SendSoftwareInventoryToServer(String request) {
        return record("SendSoftwareInventoryToServer", request);
    }

    @Implementation
    protected static String SendHardwareInventoryToServer(String request) {
        return record("SendHardwareInventoryToServer", request);
    }

    @Implementation
    protected static String SendScreenThumbnailToServer(ByteBuffer screenThumbnail, int width, int height) {
        return record("SendScreenThumbnailToServer", screenThumbnail, width, height);
    }

    /**
     * The server holds no contact images: the app's placeholder is used.
     */
    @Implementation
    protected String GetReportAConcernContactImage(String reportAConcernContactInfo) {
        return record("GetReportAConcernContactImage", reportAConcernContactInfo);
    }

    @Implementation
    protected static String SendReportAConcernToServer(String reportAConcernDetails, ByteBuffer screenshot, int screenshotSize, int screenshotFrameType, ByteBuffer recording, int recordingSize) {
        return record("SendReportAConcernToServer", reportAConcernDetails, screenshot, screenshotSize, screenshotFrameType, recording, recordingSize);
    }

    @Implementation
    protected String LeaveChatSession() {
        return record("LeaveChatSession");
    }

    @Implementation
    protected static boolean IsUrlAccessAllowed(String accessUrl) {
        return !blockedUrls.contains(accessUrl);
    }

    @Implementation
    protected static String SendTextToChatSession(String chatText) {
        return record("SendTextToChatSession", chatText);
    }

    /**
     * Writes the first numBytesRead bytes of the buffer to the file of that name in the given
     * directory.
     */
    @Implementation
    protected static boolean ProvideSystemAgentFile(String filename, ByteBuffer byteBuffer, int numBytesRead, String directory) {
        record("ProvideSystemAgentFile", filename, byteBuffer, numBytesRead, directory);
        byte[] bytes = new byte[numBytesRead];
        byteBuffer.duplicate().get(bytes);
        try (FileOutputStream out = new FileOutputStream(directory + "/" + filename)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
