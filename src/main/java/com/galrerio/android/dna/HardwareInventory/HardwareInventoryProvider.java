/*
 * Assembles a hardware inventory from device collectors built on the application context and its
 * window manager, returning a HardwareInventoryXmlBuilder whose toXml renders the report.
 */
package com.galrerio.android.dna.HardwareInventory;

import android.content.Context;
import android.view.WindowManager;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.HardwareInventory.collectors.BuildInfoCollector;
import com.galrerio.android.dna.HardwareInventory.collectors.CpuInfoCollector;
import com.galrerio.android.dna.HardwareInventory.collectors.SystemInfoCollector;
import com.galrerio.android.dna.HardwareInventory.collectors.WifiInfoCollector;
import com.galrerio.android.dna.HardwareInventory.contracts.InventoryRecord;
import com.galrerio.android.dna.HardwareInventory.contracts.Labelled;

public class HardwareInventoryProvider implements InventoryRecord
{
    public HardwareInventoryProvider()
    {
    }


    public Labelled createInventory()
    {
        Context context = App.applicationContext;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The marker and disk arguments are null. The builder's constructor stores neither, so
        // only the CPU, system, build and Wi-Fi collectors feed the output.
        return new HardwareInventoryXmlBuilder(
                null,
                CpuInfoCollector.getInstance(context),
                new SystemInfoCollector(context, windowManager),
                null,
                new BuildInfoCollector(),
                new WifiInfoCollector(context)
        );
    }
}
