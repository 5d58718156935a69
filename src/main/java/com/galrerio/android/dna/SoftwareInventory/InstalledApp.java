package com.galrerio.android.dna.SoftwareInventory;

import android.graphics.drawable.Drawable;

/**
 * One launchable installed app; the publisher is the category derived from its package name.
 */
public class InstalledApp {

    private String name;
    private String version;
    private String publisher;

    /**
     * Only name, version and category are kept; the icon, file name and location are accepted and
     * then dropped.
     */
    public InstalledApp(String name, Drawable icon, String fileName, String location, String version, String category) {
        this.name = name;
        this.version = version;
        this.publisher = category;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPublisher() {
        return publisher;
    }
}
