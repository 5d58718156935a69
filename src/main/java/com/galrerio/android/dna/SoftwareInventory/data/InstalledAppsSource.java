/*
 * Scans installed packages once, in the constructor, keeping only those that have a launch intent.
 * For each one it builds an InstalledApp from the label, the icon, the APK file name and
 * directory, the version name and a category derived from the package name. getApps returns that
 * same cached list on every call.
 */
package com.galrerio.android.dna.SoftwareInventory.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.galrerio.android.dna.SoftwareInventory.InstalledApp;
import com.galrerio.android.dna.SoftwareInventory.contracts.AppSource;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsSource implements AppSource {


    /**
     * Kept across loop iterations, so when an icon lookup fails the value from the previous app
     * stays in place; it is null if the first lookup fails.
     */
    private Drawable icon;
    private Context context;
    private ArrayList<InstalledApp> apps;

    public InstalledAppsSource(Context context) {
        this.context = context;
        apps = loadInstalledApps();
    }


    /**
     * A package name containing "bbc", "costa" or "nectar" anywhere returns that word. Otherwise
     * the name is split on dots. "uk.co.example.app" gives "example": there are more than two
     * parts, the first is not "com" and the second is "co". "com.sec.android.app" gives "Samsung".
     * "com.example.app" gives the second part, "example". A name without dots gives "Unknown".
     */
    private String categoryOf(PackageInfo info) {
        String packageName = info.applicationInfo.packageName;
        if (packageName.contains("bbc")) {
            return "bbc";
        } else if(packageName.contains("costa")){
            return "costa";
        } else if(packageName.contains("nectar")){
            return "nectar";
        }

        String[] arr = packageName.split("\\.");

        if (arr.length > 2 && !arr[0].equals("com") && arr[1].equals("co")) {
            return arr[2];
        }

        if (arr.length > 2 && arr[1].equals("sec") && arr[2].equals("android")) {
            return "Samsung";
        }
        else if (arr.length > 1) {
            return arr[1];
        } else {
            return "Unknown";
        }
    }


    private ArrayList<InstalledApp> loadInstalledApps() {

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String appName;
        String packageName;
        String version;
        String category;
        String location;

        ArrayList<InstalledApp> tempApps = new ArrayList<InstalledApp>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);

        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // Skips packages that cannot be launched.
            if (packageManager.getLaunchIntentForPackage(p.packageName) != null)
            {
                appName = p.applicationInfo.loadLabel(packageManager).toString(); //App name
                packageName = p.packageName; //Package name
                try {
                    icon = packageManager.getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // "/data/app/foo/base.apk" splits into "", "data", "app", "foo", "base.apk". The
                // loop joins all but the last part, and because the first part is empty the result
                // is "/data/app/foo"; the last part, "base.apk", becomes the file name.
                String[] arrayOfString = p.applicationInfo.publicSourceDir.split("\\/");
                int size = arrayOfString.length;
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < size - 1; j++) {
                    sb.append(j == 0 ? arrayOfString[j] : "/" + arrayOfString[j]);
                }
                location = sb.toString();

                String namewithExtension = arrayOfString[size - 1];

                // versionName can be null; SoftwareInventoryXml writes an empty Version in that
                // case.
                version = p.versionName; //Version
                category = categoryOf(p); //Category
                tempApps.add(new InstalledApp(appName, icon, namewithExtension, location, version, category));
            }

        }
        return tempApps;
    }

    @Override
    public ArrayList<InstalledApp> getApps() {
        return apps;
    }
}
