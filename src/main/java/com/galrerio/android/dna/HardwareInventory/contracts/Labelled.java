package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Provides a label for an inventory attribute.
 */
public interface Labelled {

    /**
     * Returns the label for the inventory entry.
     *
     * @return label text
     */
    String getLabel();

}
