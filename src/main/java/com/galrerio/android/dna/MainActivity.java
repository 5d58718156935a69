/*
 * Launch activity that copies the phrase files once, records a device serial and gets four runtime
 * permissions. On Android O and later it also gets a Google account, then applies app restrictions
 * and hands off to PageContainer in a new task. Permissions flow from checkPermissionsAndStart to
 * the request in onOkClicked and on to onRequestPermissionsResult. A refusal goes to
 * PermissionDialog, whose settings button comes back through onActivityResult under the same
 * request code. The class also declares the native-lib entry points, which SystemAgentController
 * reaches through a bare MainActivity instance, and SystemAgentEvent receives events from native
 * code.
 */
package com.galrerio.android.dna;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.AccountPicker;
import com.galrerio.android.dna.WebBrowser.Browser.CrashHandler;
import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.util.AgentTask;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.Logger;
import com.galrerio.android.dna.util.PermissionDialog;
import com.galrerio.android.dna.util.RestrictionsHelper;
import com.galrerio.android.dna.util.SettingsManager;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import static com.galrerio.android.dna.App.applicationContext;

public class MainActivity extends AppCompatActivity
        implements
        PermissionDialog.Callback
{

    static {
        // Runs when the class is initialised, so the native methods are bound before any use. That
        // includes the calls SystemAgentController makes through a new MainActivity() that is
        // never started as an activity.
        System.loadLibrary("native-lib");
    }

    /**
     * Native entry points implemented in native-lib; the instance methods must be called on a
     * MainActivity object, while the static ones need none.
     */
    public native String GetSystemAgentSettings();
    public native String InitialiseSystemAgent(String serverAddress, String ipAddress, String macAddress, String networkId, String deviceName, String userName, String path);
    public native String DeinitialiseSystemAgent();
    public static native String CancelCurrentInitialisation();
    public static native boolean IsServerAvailable();
    public static native boolean IsPhraseMatch(String text, int schoolId);
    public static native String SendPhraseMatchDetailsToServer(String phraseMatched, String websiteAddess, String websiteTitle, ByteBuffer screenShot, int byteBufferSize, int width, int height);
    public static native String SendInternetMeteringToServer(String request);
    public static native String SendSoftwareInventoryToServer(String request);
    public static native String SendHardwareInventoryToServer(String request);
    public static native String SendScreenThumbnailToServer(ByteBuffer screenThumnail, int width, int height);
    public native String GetReportAConcernContactImage(String reportAConcernContactInfo);
    public static native String SendReportAConcernToServer(String reportAConcernDetails, ByteBuffer screenshot, int screenshotSize, int screenshotFrameType, ByteBuffer recording, int recordingSize);
    public native String LeaveChatSession();
    public static native boolean IsUrlAccessAllowed(String accessUrl);
    public static native String SendTextToChatSession(String chatText);
    public static native boolean ProvideSystemAgentFile(String filename, ByteBuffer byteBuffer, int numBytesRead, String command);

    public enum ChatCommand {
        eChatCmdClose,
        eChatCmdText,
        eChatCmdJoin,
        eChatCmdLeave
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before the serial lookup and the permission flow, so the phrase files are copied on
        // the first launch whatever the permission outcome.
        runFirstTimeSetup();

        // Store the device SN
        AppPreferences.setSerialNumber(getDeviceSerial());

        // Start launching
        initExceptionHandlerAndStart();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Builds the PermissionDialog that onRequestPermissionsResult later relies on. It then either
     * requests the four permissions, goes straight to PageContainer when the user chose to ignore
     * the request, or stores Build.SERIAL as the default serial and launches when no check is
     * needed.
     */
    private void checkPermissionsAndStart() {
        permissionChecker = new PermissionDialog(this, this);
        if (permissionChecker.isPermissionCheckNeeded()) {
            // check if we should ignore the request
            if (!AppPreferences.isPermissionRequestIgnored()) {
                onOkClicked();
            } else {
                launchPageContainer();
            }
        } else {
            AppPreferences.setDefaultSerialNumber(Build.SERIAL);

            launchPageContainer();
        }
    }

    /**
     * Lenovo devices read only ro.lenovosn2; others try ril.serialnumber, then sys.serialnumber,
     * then ro.serialno, moving on while the result is null or "Unknown". Example: ril.serialnumber
     * unset gives "Unknown", sys.serialnumber gives "X1", and "X1" is returned without reading
     * ro.serialno.
     */
    private String getDeviceSerial() {
        String serialNmbr = null;

        Logger.logInfo("SN");

        // Lower-casing first makes the match case-insensitive, so "LENOVO" and "Lenovo" both take
        // this branch.
        if (Build.MANUFACTURER.toLowerCase().contains("lenovo")) {
            serialNmbr = getSystemProperty("ro.lenovosn2");
        }
        else {
            serialNmbr = getSystemProperty("ril.serialnumber");

            if (serialNmbr == null || serialNmbr.equals("Unknown")) {
                serialNmbr = getSystemProperty("sys.serialnumber");

                if (serialNmbr == null || serialNmbr.equals("Unknown")) {
                    serialNmbr = getSystemProperty("ro.serialno");
                }

            }

        }

        // A failed lookup (null) or an unset last property ("Unknown") falls back to the default.
        return (serialNmbr == null || serialNmbr.equals("Unknown")) ? AppPreferences.getDefaultSerialNumber() : serialNmbr;
    }

    /**
     * Calls the hidden static android.os.SystemProperties.get(key, default) by reflection with
     * "Unknown" as the default. An unset property yields "Unknown", while a failed lookup (class
     * or method missing, access refused) is printed and yields null.
     */
    private static String getSystemProperty(String sysPropName) {

        String result = null;

        // use reflection to read a system property
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", new Class[]{String.class, String.class});
            // The receiver argument is ignored because get is static.
            result = (String) get.invoke(c, sysPropName, "Unknown");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Replaces the handler that App installed with one built on this activity, before the
     * permission flow starts.
     */
    private void initExceptionHandlerAndStart() {

        // Set up a crash handler to capture errors
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Check for all necessary permissions at start of the app
        checkPermissionsAndStart();

    }

    /**
     * The serial is read again because the permission flow may have stored a new default
     * meanwhile. NEW_TASK with CLEAR_TASK removes this activity from the back stack, so Back
     * cannot return to it.
     */
    private void launchPageContainer() {

        AppPreferences.setSerialNumber(getDeviceSerial());

        Intent intent = new Intent(applicationContext, PageContainer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void runFirstTimeSetup() {

        // The flag is set before the copy, so the copy is attempted at most once even if it
        // throws.
        if (!AppPreferences.isSystemFilesSaved()) {
            AppPreferences.setSystemFilesSaved(true);

            (new AgentTask()).copyPhraseFiles();
        }

    }

    // region System agent event callback from native

    private String SystemAgentEvent(String eventData) {

        // Called from native code with event data; the returned text is passed back to the native
        // side as the reply.
        Logger.logDebug(MainActivity.class.getSimpleName(), "SystemAgentEvent() \n" + eventData + "\n");

        // AgentEventHandler is an inner class, so a new SettingsManager is created as its outer
        // object for every event.
        SettingsManager.AgentEventHandler eventHandler = new SettingsManager().new AgentEventHandler();
        return eventHandler.handleEvent(eventData);
    }

    // endregion

    // region For choosing the user account

    private static final int RC_CHOOSE_ACCOUNT = 11476;
    /**
     * Set in checkPermissionsAndStart before any request is made; the permission result handler
     * uses it to show what is missing.
     */
    PermissionDialog permissionChecker;

    // endregion

    // region For M permsissions (Targeting API 23+)
    private static final int RC_REQUEST_PERMISSION = 23894;


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onOkClicked() {

        // The order of this array fixes the indexes read in onRequestPermissionsResult: 0
        // accounts, 1 fine location, 2 storage, 3 phone state.
        requestPermissions(
                new String[]{
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                },
                RC_REQUEST_PERMISSION);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == RC_REQUEST_PERMISSION) {

            // An interrupted request delivers empty arrays: it counts as a refusal that may be
            // asked again.
            if (grantResults.length == 0) {
                permissionChecker.showMissingPermissions(true, true, true, true);
                return;
            }

            // A non-empty result is taken to hold all four entries, in the order of the request
            // made in onOkClicked.
            boolean permissionGranted_1 = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean permissionGranted_2 = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean permissionGranted_3 = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            boolean permissionGranted_4 = grantResults[3] == PackageManager.PERMISSION_GRANTED;

            if (permissionGranted_1 && permissionGranted_2 && permissionGranted_3 && permissionGranted_4) {

                // On O and later the hand-off waits for an account chosen in AccountPicker and
                // finishes in onActivityResult; below O it happens here at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String[] accountTypes = new String[]{"com.google"};
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                            accountTypes, false, null, null, null, null);
                    startActivityForResult(intent, RC_CHOOSE_ACCOUNT);
                } else {
                    RestrictionsHelper.applyAppRestrictions();
                    launchPageContainer();
                }

            } else {
                // At least one permission was denied
                boolean showRationale_1 = shouldShowRequestPermissionRationale(permissions[0]);
                boolean showRationale_2 = shouldShowRequestPermissionRationale(permissions[1]);
                boolean showRationale_3 = shouldShowRequestPermissionRationale(permissions[2]);
                boolean showRationale_4 = shouldShowRequestPermissionRationale(permissions[3]);
                // Each flag is false when the system will no longer show the prompt for that
                // permission, for example after a permanent refusal, so the dialog can point the
                // user to settings instead.
                permissionChecker.showMissingPermissions(showRationale_1, showRationale_2, showRationale_3, showRationale_4);
            }
        }

    }

    /**
     * Opens this app's details page in system settings. The return arrives in onActivityResult
     * under RC_REQUEST_PERMISSION, where the permissions are checked again because no grant result
     * is delivered.
     */
    @Override
    public void onOpenSettingsClicked() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",
                applicationContext.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, RC_REQUEST_PERMISSION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_CHOOSE_ACCOUNT:
                if (resultCode == Activity.RESULT_CANCELED) {
                    // We must have an account for us to function
                    Toast.makeText(applicationContext, applicationContext.getResources().getString(R.string.permissions_browser_not_launched), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Any other non-OK code leaves the activity open without launching.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // data is read only on RESULT_OK, where AccountPicker supplies the chosen account
                // name.
                String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                AppPreferences.setUserNameFromAccount(account);
                break;

            case RC_REQUEST_PERMISSION:

                // Checked in a different order from the request, but all four must be granted
                // either way.
                int result_1 = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
                int result_2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int result_3 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                int result_4 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);


                if (result_1 == PackageManager.PERMISSION_GRANTED &&
                        result_2 == PackageManager.PERMISSION_GRANTED &&
                        result_3 == PackageManager.PERMISSION_GRANTED &&
                        result_4 == PackageManager.PERMISSION_GRANTED) {
                    // Above N_MR1, Build.getSerial takes the place of Build.SERIAL and needs
                    // READ_PHONE_STATE, which the check just confirmed is granted.
                    AppPreferences.setDefaultSerialNumber(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? Build.getSerial() : Build.SERIAL);
                    // On O and later the account is still to be picked, as after a granted request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startActivityForResult(AccountPicker.newChooseAccountIntent(null, null,
                                new String[]{"com.google"}, false, null, null, null, null), RC_CHOOSE_ACCOUNT);
                        return;
                    }
                } else {
                    // Permissions still missing: restart this activity without animation
                    Intent intent = getIntent();

                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // finish followed by startActivity with the same intent recreates this
                    // activity, so onCreate reruns the whole start-up including the permission
                    // check; the zero transitions hide the swap.
                    finish();

                    overridePendingTransition(0, 0);
                    startActivity(intent);
                    return;
                }
                break;

            default:
                // Unknown request codes return without launching.
                return;
        }

        // Reached only after an account was chosen, or below O after all permissions were granted;
        // every other path returns earlier.
        RestrictionsHelper.applyAppRestrictions();
        launchPageContainer();

    }

    // endregion

    @Override
    protected void onStart() {
        super.onStart();

        // Below M there are no runtime permissions to wait for, so restrictions are applied on
        // every start; on M and later they are applied once the permission and account steps
        // finish.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            RestrictionsHelper.applyAppRestrictions();
        }
    }


}
