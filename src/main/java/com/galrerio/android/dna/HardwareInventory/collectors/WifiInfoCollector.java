package com.galrerio.android.dna.HardwareInventory.collectors;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.HardwareInventory.contracts.NetworkInfoProvider;
import com.galrerio.android.dna.util.FormatUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/**
 * Provides network connectivity information by querying Wi-Fi and DHCP
 * related APIs. Implements {@link NetworkInfoProvider} so that callers can
 * consume normalized network metadata.
 */
public class WifiInfoCollector implements NetworkInfoProvider {

    private DhcpInfo dhcpInfo;
    private WifiManager wifiManager;

    private String macAddress;
    private String ipAddress;
    private String netmask;
    private String dns1;
    private String gateway;
    private String serverAddress;

    /**
     * Creates a new collector and pre-populates network details.
     *
     * @param context not used; the {@link WifiManager} is resolved from the application context
     */
    public WifiInfoCollector(Context context) {
        // The context argument is ignored; the service comes from App.applicationContext, which must already
        // be set.
        wifiManager = (WifiManager) App.applicationContext.getSystemService(Context.WIFI_SERVICE);
        // A null manager leaves dhcpInfo null, and each DHCP getter below then returns "".
        dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        macAddress = resolveMacAddress();
        // resolveIpAddress and the pre-23 MAC path check for a null manager too.
        ipAddress = resolveIpAddress();
        netmask = getNetmask();
        dns1 = getDns1();
        String dns2 = getDns2();
        gateway = getGateway();
        serverAddress = getServerAddress();
    }

    /**
     * Reads the MAC address of {@code wlan0} from network interface metadata.
     *
     * @return colon separated MAC string or empty string when unavailable
     */
    private String readMacAddress() {

        String macAddress = "";
        try {
            // Any failure, including a null interface enumeration, is swallowed, and the result is
            // "".
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaceList) {
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] addressBytes = networkInterface.getHardwareAddress();
                    if (addressBytes == null)
                        return macAddress;

                    StringBuilder builder = new StringBuilder();
                    for (byte address : addressBytes) {
                        // Each byte is printed as two upper-case hex digits plus a colon. Example:
                        // bytes 0x02,0xAB give "02:AB:"; the trailing colon is removed below.
                        builder.append(String.format("%02X:", address));
                    }

                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }

                    macAddress = builder.toString();
                    return macAddress;
                }
            }
        } catch (Exception e) {
        }

        return macAddress;
    }

    private String getServerAddress() {
        return dhcpInfo != null ? FormatUtils.intToIpAddress(dhcpInfo.serverAddress) : "";
    }

    private String getDns2() {
        return dhcpInfo != null ? FormatUtils.intToIpAddress(dhcpInfo.dns2) : "";
    }

    private String getDns1() {
        return dhcpInfo != null ? FormatUtils.intToIpAddress(dhcpInfo.dns1) : "";
    }

    private String getGateway() {
        return dhcpInfo != null ? FormatUtils.intToIpAddress(dhcpInfo.gateway) : "";
    }

    private String resolveMacAddress() {
        // From API 23 the platform value is no longer usable, so the MAC is read from wlan0
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return readMacAddress();
        else
            return wifiManager != null ? wifiManager.getConnectionInfo().getMacAddress() : "";
    }

    private String getNetmask() {
        return dhcpInfo != null ? FormatUtils.intToIpAddress(dhcpInfo.netmask) : "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMac() {
        return macAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubnet() {
        return netmask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIp() {
        return ipAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPrimaryDns() {
        return dns1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServer() {
        return serverAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGatewayAddress() {
        return gateway;
    }

    /**
     * Retrieves the active IPv4 address by converting the integer representation
     * returned from {@link WifiManager}.
     */
    protected String resolveIpAddress() {
        WifiManager manager = (WifiManager) App.applicationContext.getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return null;
        }
        int ip = manager.getConnectionInfo().getIpAddress();

// Convert little-endian to big-endian if needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            // The integer holds the address in little-endian byte order, so it is reversed to put
            // the first octet in the high byte.
            ip = Integer.reverseBytes(ip);
        }

        // toByteArray is not always 4 bytes: a small value yields fewer bytes, and a high first
        // octet yields a 5-byte array with a sign byte. getByAddress rejects both, which leaves
        // the result null.
        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
        String hostAddress = null;

        try {
            hostAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e(WifiInfoCollector.class.getSimpleName(), "Unable to get host address.");
        }

        // Null when there is no Wi-Fi manager or conversion fails; callers must handle a null IP.
        return hostAddress;
    }
}
