package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Marker interface that represents a collected inventory item.
 */
public interface InventoryItem {
}
