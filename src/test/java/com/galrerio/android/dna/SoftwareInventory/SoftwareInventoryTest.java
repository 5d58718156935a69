package com.galrerio.android.dna.SoftwareInventory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galrerio.android.dna.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SoftwareInventoryTest extends AppTestCase {

    /**
     * Registers a package the report should list: an activity with a MAIN/LAUNCHER filter makes
     * the package launchable to the shadow package manager, and every field of an entry gets a
     * value.
     */
    private static void install(String packageName, String label) throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.publicSourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(packageManager).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void everyLaunchableAppIsListedWithItsPublisherAndEscapedName() throws Exception {
        // The label holds &, < and >, so the assertions below prove the name is XML-escaped, e.g.
        // "&" becomes "&amp;".
        install("org.sec", "Tom & Jerry <Kids>");
        install("uk.co.bbc.iplayer", "BBC iPlayer");
        install("com.sec.android.gallery3d", "Gallery");

        String xml = new SoftwareInventoryProvider().createReport().toXml();
        assertTrue(xml, xml.contains("<Name>Tom &amp; Jerry &lt;Kids&gt;</Name>"));
        assertTrue(xml, xml.contains("<Publisher>Sec</Publisher>"));
        // These match the exact four-space separators between elements, so any change to the
        // report's layout breaks them.
        assertTrue(xml, xml.contains("<Name>BBC iPlayer</Name>    <Description>BBC iPlayer</Description>    <LicenseID/>    <Publisher>Bbc</Publisher>"));
        // A package under this prefix gets a fixed publisher; the other two get a capitalised
        // segment of their package name.
        assertTrue(xml, xml.contains("<Name>Gallery</Name>    <Description>Gallery</Description>    <LicenseID/>    <Publisher>Samsung</Publisher>"));
    }
}
