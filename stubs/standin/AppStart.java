// THE START, not a test: plays the Android system and the user for one launch (see below and README).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * THE START, not a test: runs the app for one launch under Robolectric, which plays the device.
 * This class plays the Android system and the user and does none of the app's work: it starts the
 * manifest's launcher activity, answers the runtime permission request (granting it, or denying it
 * with -Ddeny=true), answers the account picker with -Daccount=NAME (or backs out of it when none
 * is given), starts each activity and service the app asks for in turn, and after each step prints
 * the visible texts of the screen and saves its picture under target/screens/.
 *
 * Run: mvn -q test -Dtest=AppStart -Daccount=pupil@school.example
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-normal-port-mdpi")
public class AppStart {

    /**
     * The system's permission screen, answered through the activity's permission request.
     */
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String ACCOUNT_PICKER = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    private final Application application = RuntimeEnvironment.getApplication();
    private final File screens = new File("target/screens");
    private int screenNumber;
    private Object answeredRequest;
    private int toastsShown;

    @Test
    public void launch() throws Exception {
        screens.mkdirs();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity current = startActivity(launcher);

        for (int step = 0; step < 20; step++) {
            startServices();
            if (answerPermissionRequest(current)) {
                show(current);
                continue;
            }
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (PERMISSION_REQUEST.equals(next.getAction())) {
                continue;
            } else if (ACCOUNT_PICKER.equals(next.getAction())) {
                answerAccountPicker(current, next);
                show(current);
            } else if (next.getComponent() != null && application.getPackageName().equals(next.getComponent().getPackageName())) {
                current = startActivity(next);
            } else {
                System.out.println("(the system screen " + next.getAction() + " is not played)");
            }
        }
    }

    private Activity startActivity(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== starts " + type.getSimpleName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        show(activity);
        return activity;
    }

    private void startServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("== starts service " + type.getSimpleName());
            // Each start builds a new service and always passes start id 1, unlike Android, which
            // keeps a running service and gives each start a new, rising id.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private boolean answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return false;
        }
        answeredRequest = request;
        boolean deny = Boolean.getBoolean("deny");
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer, unlike the system dialog, where
        // the user answers each one separately.
        Arrays.fill(results, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        if (!deny) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
        }
        System.out.println("== the user " + (deny ? "denies " : "grants ") + Arrays.toString(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private void answerAccountPicker(Activity activity, Intent picker) {
        String account = System.getProperty("account");
        if (account == null || account.isEmpty()) {
            System.out.println("== the user backs out of the account picker");
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        } else {
            System.out.println("== the user picks the account " + account);
            Intent result = new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        }
    }

    private void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void show(Activity activity) throws Exception {
        settle();
        String name = activity.getClass().getSimpleName();
        print(name, activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(name + " dialog", dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(String name, View root) throws Exception {
        System.out.println("-- screen " + name + (activityFinished(root) ? " (finished)" : ""));
        printTexts(root);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File(screens, String.format("%02d-%s.png", ++screenNumber, name.replace(' ', '-')));
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file);
        }
    }

    private static boolean activityFinished(View root) {
        return root.getContext() instanceof Activity && ((Activity) root.getContext()).isFinishing();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                System.out.println("   " + textView.getText());
            } else if (view instanceof EditText && textView.getHint() != null) {
                System.out.println("   [" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
