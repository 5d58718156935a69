package com.galrerio.android.dna.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.galrerio.android.dna.R;

/**
 * Checks the runtime permissions the app needs and explains a refusal: the user can be asked again,
 * or, for a permission refused for good, sent to the app's system settings.
 */
public class PermissionDialog {

    /**
     * onOkClicked follows the "ask again" button and onOpenSettingsClicked follows the "open
     * settings" button.
     */
    public interface Callback {
        void onOkClicked();

        void onOpenSettingsClicked();
    }

    /**
     * The four permissions MainActivity requests, in its order, with the names shown for them.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * This array is index-aligned with PERMISSIONS: entry i names PERMISSIONS[i]. Both arrays, and
     * the four flags of showMissingPermissions, must keep the same length and order.
     */
    private static final int[] PERMISSION_NAMES = {
            R.string.permission_name_accounts,
            R.string.permission_name_location,
            R.string.permission_name_storage,
            R.string.permission_name_phone
    };

    private final Activity activity;
    private final Callback callback;
    /**
     * Set only by the four-argument constructor and read only by showDialog.
     */
    private String deniedForGoodText;
    private String deniedText;

    public PermissionDialog(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * For the storage permission: deniedForGoodText is shown after "don't ask again", deniedText
     * after a plain refusal.
     */
    public PermissionDialog(Activity activity, Callback callback, String deniedForGoodText, String deniedText) {
        this(activity, callback);
        this.deniedForGoodText = deniedForGoodText;
        this.deniedText = deniedText;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true as soon as any of the four permissions is missing, and false only when all four
     * are granted.
     */
    public boolean isPermissionCheckNeeded() {
        for (String permission : PERMISSIONS) {
            if (!isGranted(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each flag tells whether the system would still show its request for that permission; a
     * refused permission without it was refused for good.
     */
    public void showMissingPermissions(boolean showRationale1, boolean showRationale2, boolean showRationale3, boolean showRationale4) {
        // The flags follow the PERMISSIONS order. Example: location and phone refused, with only
        // phone's flag true. The message lists both names, one per line, and the button opens the
        // settings because location was refused for good.
        boolean[] showRationale = {showRationale1, showRationale2, showRationale3, showRationale4};
        StringBuilder missing = new StringBuilder();
        boolean refusedForGood = false;
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (!isGranted(PERMISSIONS[i])) {
                missing.append("\n").append(activity.getString(PERMISSION_NAMES[i]));
                // One permission refused for good is enough to offer the settings instead of
                // asking again. Flags of granted permissions are ignored.
                refusedForGood |= !showRationale[i];
            }
        }
        // No Cancel button here: the user must either ask again or open the settings.
        show(activity.getString(R.string.permissions_dialog_missing) + "\n" + missing, refusedForGood, false);
    }

    public boolean isPermissionRequired() {
        // Checks READ_EXTERNAL_STORAGE, which is not one of the four in PERMISSIONS.
        return !isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void showDialog(boolean showRationale) {
        // A true showRationale means a plain refusal, so deniedText is shown with "ask again". A
        // false one means refused for good, so deniedForGoodText is shown with "open settings".
        show(showRationale ? deniedText : deniedForGoodText, !showRationale, true);
    }

    private void show(String message, final boolean refusedForGood, boolean cancelable) {
        // Back and outside touches never close this dialog. cancelable only adds a Cancel button,
        // which closes it without calling back.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(refusedForGood ? R.string.permissions_dialog_open_settings : R.string.permissions_dialog_ask_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (refusedForGood) {
                                    callback.onOpenSettingsClicked();
                                } else {
                                    callback.onOkClicked();
                                }
                            }
                        });
        if (cancelable) {
            builder.setNegativeButton(R.string.btn_cancel, null);
        }
        builder.show();
    }
}
