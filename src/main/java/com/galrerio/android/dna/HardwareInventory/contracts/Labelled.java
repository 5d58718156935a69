package com.galrerio.android.dna.HardwareInventory.contracts;

/**
 * Renders an inventory as the XML document sent to the agent.
 */
public interface Labelled {

    /**
     * Returns the inventory as XML.
     *
     * @return XML text
     */
    String toXml();

}
