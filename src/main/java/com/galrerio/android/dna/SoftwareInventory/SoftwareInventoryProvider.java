/*
 * Supplies the software-inventory report: each createReport call builds a new SoftwareInventoryXml
 * over a fresh InstalledAppsSource, which scans installed packages when it is constructed.
 */
package com.galrerio.android.dna.SoftwareInventory;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.HardwareInventory.contracts.InventoryRecord;
import com.galrerio.android.dna.HardwareInventory.contracts.Labelled;
import com.galrerio.android.dna.SoftwareInventory.data.InstalledAppsSource;

public class SoftwareInventoryProvider implements InventoryRecord {
    public Labelled createReport() {
        return new SoftwareInventoryXml(new InstalledAppsSource(App.applicationContext));
    }
}
