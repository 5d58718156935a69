package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Exposes the network adapter properties of the device.
 */
public interface NetworkInfoProvider {

    /**
     * Addresses are returned as Strings, not as address types.
     */
    String getMac();

    String getSubnet();

    String getIp();

    String getPrimaryDns();

    String getServer();

    String getGatewayAddress();
}
