package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Exposes CPU inventory properties collected from the device.
 */
public interface CpuInventory {

    /**
     * Retrieves the maximum CPU frequency in MHz.
     *
     * @return formatted frequency string, e.g. "1900.0 MHz"
     */
    String getCpuFrequency();

    /**
     * Retrieves the CPU ABI value.
     *
     * @return ABI value
     */
    String getCpuAbi();
}
