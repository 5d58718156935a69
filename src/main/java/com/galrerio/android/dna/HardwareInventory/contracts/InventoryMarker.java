package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Marker interface for inventory types.
 */
public interface InventoryMarker {
}
