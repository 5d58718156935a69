package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Marker interface that represents an inventory record.
 */
public interface InventoryRecord {
}
