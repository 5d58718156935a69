package com.galrerio.android.dna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

import standin.NativeAgentStandIn;

public class LaunchTest extends AppTestCase {

    private static final String[] PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private static void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = {result, result, result, result};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void firstLaunchHandsOverPhraseFilesAsksForPermissionsAndAccountThenOpensTheBrowser() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        until(() -> NativeAgentStandIn.calls("ProvideSystemAgentFile").size() == 14);
        Set<String> files = new HashSet<>();
        for (NativeAgentStandIn.Call call : NativeAgentStandIn.calls("ProvideSystemAgentFile")) {
            files.add(call.args.get(0));
        }
        assertEquals(14, files.size());
        assertTrue(AppPreferences.isSystemFilesSaved());

        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pupil@school.example"));

        assertEquals("pupil", AppPreferences.getUserName());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageContainer.class.getName(), browser.getComponent().getClassName());

        // A second launch hands the phrase files over no more.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(200);
        assertEquals(14, NativeAgentStandIn.calls("ProvideSystemAgentFile").size());
    }
}
