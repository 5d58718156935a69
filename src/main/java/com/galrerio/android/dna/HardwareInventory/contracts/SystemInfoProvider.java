package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Exposes system properties of the device: model, storage, memory and display.
 */
public interface SystemInfoProvider {

    String getRefreshRate();

    /**
     * Sizes, counts and flags are all returned as Strings, so callers parse any number themselves.
     */
    String getDataTotal();

    String getTouchscreen();

    String getExternalTotal();

    String getModel();

    String getMemoryTotal();

    String getDisplayResolution();

    String getExternalDir();

    String getExternalFree();

    String getHardware();

    String getSerialNumber();

    String getTags();

    String getDataFree();

    String getDataDir();
}
