package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Exposes the operating system build properties of the device.
 */
public interface BuildInventory {

    /**
     * Every build property is returned as a String, including yes/no values such as the 64-bit
     * flag.
     */
    String getBuildTime();

    String getIs64();

    String getSecurityPatch();

    String getManufacturer();

    String getAndroidVersion();

    String getRelease();

    String getTimeZone();

    String getLocale();
}
