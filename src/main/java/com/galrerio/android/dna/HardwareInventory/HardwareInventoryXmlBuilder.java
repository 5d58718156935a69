/*
 * Renders a device hardware inventory as one XML string, drawn from four collectors covering CPU,
 * system hardware, build/OS and network. The constructor keeps those four and drops the inventory
 * marker and disk arguments. toXml calls their getters each time it runs and concatenates the
 * results into fixed element templates. Sections with no value source here, such as CD-ROM, video
 * controller, USB and printers, are emitted as empty elements, and a few fields carry fixed text.
 * Only the user name comes from AppPreferences and goes through escapeXml; the collector values
 * are concatenated exactly as the getters return them.
 */
package com.galrerio.android.dna.HardwareInventory;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.HardwareInventory.contracts.BuildInventory;
import com.galrerio.android.dna.HardwareInventory.contracts.CpuInventory;
import com.galrerio.android.dna.HardwareInventory.contracts.InventoryItem;
import com.galrerio.android.dna.HardwareInventory.contracts.InventoryMarker;
import com.galrerio.android.dna.HardwareInventory.contracts.Labelled;
import com.galrerio.android.dna.HardwareInventory.contracts.NetworkInfoProvider;
import com.galrerio.android.dna.HardwareInventory.contracts.SystemInfoProvider;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.util.AppPreferences;

public class HardwareInventoryXmlBuilder implements Labelled {

    /**
     * All four collector fields must be non-null before toXml runs. A null one makes toXml throw
     * NullPointerException on its first getter call.
     */
    private CpuInventory processorInfo;
    /**
     * Supplies most values: model, serial number, tags, refresh rate, resolution, memory, touch
     * points, and the storage paths, sizes and free space.
     */
    private SystemInfoProvider hardwareInfo;
    /**
     * Source of every NetworkAdapter value: DHCP server, DNS, gateway, IP, subnet and MAC.
     */
    private NetworkInfoProvider networkInfo;
    /**
     * Supplies build time, manufacturer, Android version, release, security patch, 64-bit flag,
     * locale and time zone.
     */
    private BuildInventory osInfo;

    /**
     * Package-private, so callers such as HardwareInventoryProvider in this package create the
     * instances. inventoryMarker and diskInfo are accepted but not stored.
     */
    HardwareInventoryXmlBuilder(InventoryMarker inventoryMarker,
                                CpuInventory processorInfo,
                                SystemInfoProvider hardwareInfo,
                                InventoryItem diskInfo,
                                BuildInventory osInfo,
                                NetworkInfoProvider networkInfo)
    {
        this.processorInfo = processorInfo;
        this.hardwareInfo = hardwareInfo;
        this.osInfo = osInfo;
        this.networkInfo = networkInfo;
    }

    // Escapes user-supplied text for use inside XML elements
    private static String escapeXml(String value)
    {
        // TextUtils.htmlEncode replaces <, >, &, double quotes and single quotes with entities, so
        // Tom & Jerry becomes Tom &amp; Jerry. A null input stays null, and concatenating it in
        // toXml writes the text null into the element.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Builds the document by plain string concatenation, with no XML library. Each literal starts
     * with indentation spaces but contains no line break, so the result is a single line with runs
     * of spaces between the tags.
     */
    @Override
    public String toXml()
    {
        Context context  = App.applicationContext;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        String deviceMac = prefs != null ? prefs.getString("deviceMac", null) : null;

        // Manufacturer appears under BIOS, SystemMan and Processor, all taken from
        // osInfo.getManufacturer(). Both SerialNumber elements use hardwareInfo.getSerialNumber().
        // The internal and external totals fill both the DiskDrive and the LogicalDisk sizes.
        // Fixed values include Domain WORKGROUP, the keyboard name, ChassisTypes Mobile and
        // FileSystem YAFFS, with DeviceID 0 for the data directory and 1 for external storage. A
        // getter that returns null puts the text null inside its element.
        return "<AndroidDnaAgent>" +
                "    <HardwareInventory>" +
                    "        <BIOS>" +
                        "            <AssetTag>" + hardwareInfo.getTags() + "</AssetTag>" +
                        "            <InstallDate>" + osInfo.getBuildTime() + "</InstallDate>" +
                        "            <Manufacturer>" + osInfo.getManufacturer() + "</Manufacturer>" +
                        "            <SerialNumber>"  + hardwareInfo.getSerialNumber() + "</SerialNumber> " +
                        "            <SystemMan>" + osInfo.getManufacturer() + "</SystemMan>" +
                        "            <SystemMod>" + hardwareInfo.getModel() + "</SystemMod>" +
                        "            <Version/>" +
                    "        </BIOS>" +
                    "        <CDROMDrive>" +
                    "            <Drive/>" +
                    "            <Name/>" +
                    "        </CDROMDrive>" +
                    "        <ComputerSystem>" +
                    "            <Domain>WORKGROUP</Domain>" +
                    "            <Name>" + hardwareInfo.getModel() + "</Name>" +
                    "        </ComputerSystem>" +
                    "        <DesktopMonitor>" +
                    "            <Name>" + processorInfo.getCpuAbi() + "</Name>" +
                    "            <CurrentRefreshRate>" + hardwareInfo.getRefreshRate() + "</CurrentRefreshRate>" +
                    "            <VideoModeDescription>" + hardwareInfo.getDisplayResolution() + " </VideoModeDescription>" +
                    "        </DesktopMonitor>" +
                    "        <Keyboard>" +
                    "            <Name>Virtual Screen Keyboard</Name>" +
                    "        </Keyboard>" +
                    "        <OperatingSystem>" +
                        "            <CSDVersion>" + osInfo.getSecurityPatch() + "</CSDVersion>" +
                        "            <Caption>" + osInfo.getAndroidVersion() + "</Caption>" +
                        "            <Is64x>" + osInfo.getIs64() + "</Is64x>" +
                        "            <Language>" + osInfo.getLocale() + "</Language>" +
                        "            <LoggedOnUser>" + escapeXml(AppPreferences.getUserName()) + "</LoggedOnUser>" +
                        "            <Organization/>" +
                        "            <RegisteredUser>" + escapeXml(AppPreferences.getUserName()) + "</RegisteredUser>" +
                        "            <SerialNumber>" + hardwareInfo.getSerialNumber() + "</SerialNumber>" +
                        "            <TimeZone>" + osInfo.getTimeZone() + "</TimeZone>" +
                        "            <Version>" + osInfo.getRelease() + "</Version>" +
                        "            <TouchPoints>" + hardwareInfo.getTouchscreen() + "</TouchPoints>" +
                    "        </OperatingSystem>" +
                    "        <PhysicalMemory>" +
                    "            <Capacity>" + hardwareInfo.getMemoryTotal() + "</Capacity>" +
                    "        </PhysicalMemory>" +
                    "        <Processor>" +
                    "            <CurrentClockSpeed>" + processorInfo.getCpuFrequency() + "</CurrentClockSpeed>" +
                    "            <Manufacturer>" + osInfo.getManufacturer() + "</Manufacturer>" +
                    "            <Name>" + hardwareInfo.getHardware() + "</Name>" +
                    "        </Processor>" +
                    "        <SystemEnclosure>" +
                    "            <ChassisTypes>Mobile</ChassisTypes>" +
                    "        </SystemEnclosure>" +
                    "        <VideoController>" +
                    "            <AdapterRAM/>" +
                    "            <DACType/>" +
                    "            <Name/>" +
                    "        </VideoController>" +
                    "        <USBDevices>" +
                    "            <USBDevice>" +
                    "                <Name/>" +
                    "            </USBDevice>" +
                    "        </USBDevices>" +
                    "        <Printers>" +
                    "            <Printer>" +
                    "                <Caption/>" +
                    "                <IsLocal/>" +
                    "                <PortName/>" +
                    "            </Printer>" +
                    "        </Printers>" +
                    "        <DiskDrives>" +
                    "            <DiskDrive>" +
                    "                <Name>Internal Storage</Name>" +
                    "                <Size>" + hardwareInfo.getDataTotal() + "</Size>" +
                    "            </DiskDrive>" +
                    "            <DiskDrive>" +
                    "                <Name>External Storage</Name>" +
                    "                <Size>" + hardwareInfo.getExternalTotal() + "</Size>" +
                    "            </DiskDrive>" +
                    "        </DiskDrives>" +
                    "        <LogicalDisks>" +
                    "            <LogicalDisk>" +
                    "                <Description>" + hardwareInfo.getDataDir() + "</Description>" +
                    "                <DeviceID>0</DeviceID>" +
                    "                <FileSystem>YAFFS</FileSystem>" +
                    "                <FreeSpace>" + hardwareInfo.getDataFree() + "</FreeSpace>" +
                    "                <Size>" + hardwareInfo.getDataTotal() + "</Size>" +
                    "                <VolumeSerialNumber/>" +
                    "            </LogicalDisk>" +
                    "            <LogicalDisk>" +
                    "                <Description>" + hardwareInfo.getExternalDir() + "</Description>" +
                    "                <DeviceID>1</DeviceID>" +
                    "                <FileSystem>YAFFS</FileSystem>" +
                    "                <FreeSpace>" + hardwareInfo.getExternalFree() + "</FreeSpace>" +
                    "                <Size>" + hardwareInfo.getExternalTotal() + "</Size>" +
                    "                <VolumeSerialNumber/>" +
                    "            </LogicalDisk>" +
                    "        </LogicalDisks>" +
                    "        <NetworkAdapters>" +
                    "            <NetworkAdapter>" +
                    "                <AdapterType/>" +
                    "                <DHCPServer>" + networkInfo.getServer() + "</DHCPServer>" +
                    "                <DNSServer>" + networkInfo.getPrimaryDns() + "</DNSServer>" +
                    "                <DefaultIPGateway>" + networkInfo.getGatewayAddress() + "</DefaultIPGateway>" +
                    "                <IPAddress>" + networkInfo.getIp() + "</IPAddress>" +
                    "                <IPSubnet>" + networkInfo.getSubnet() + "</IPSubnet>" +
                    "                <MACAddress>" + networkInfo.getMac() + "</MACAddress>" +
                    "                <Name/>" +
                    "                <WINSPrimaryServer/>" +
                    "            </NetworkAdapter>" +
                    "        </NetworkAdapters>" +
                    "    </HardwareInventory>" +
                "</AndroidDnaAgent>";
    }

}
