/*
 * Supplies the list of installed apps that SoftwareInventoryXml renders.
 */
package com.galrerio.android.dna.SoftwareInventory.contracts;

import com.galrerio.android.dna.SoftwareInventory.InstalledApp;

import java.util.ArrayList;

public interface AppSource {
    ArrayList<InstalledApp> getApps();
}
