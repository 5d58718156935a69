/*
 * Renders the apps from an AppSource as one XML string. Each app becomes an element numbered by
 * its list index, holding the escaped label as both Name and Description, a capitalised Publisher
 * and an escaped Version, with empty LicenseID and SerialNumber. The items sit inside fixed root,
 * inventory and items elements; the spaces in the literals fall between tags.
 */
package com.galrerio.android.dna.SoftwareInventory;

import com.galrerio.android.dna.HardwareInventory.contracts.Labelled;
import com.galrerio.android.dna.SoftwareInventory.contracts.AppSource;

import java.util.ArrayList;

public class SoftwareInventoryXml implements Labelled {

    private AppSource source;

    SoftwareInventoryXml(AppSource source) {
        this.source = source;
    }

    @Override
    public String toXml() {
        // Fetched on each toXml call; InstalledAppsSource returns the list it built when
        // constructed.
        ArrayList<InstalledApp> apps = source.getApps();
        StringBuilder sb = new StringBuilder();
        String name;
        String capitalisedPublisher;
        String publisher = "";
        for(int i =0; i< apps.size(); i++) {
            name = apps.get(i).getName();
            // "&" is replaced before "<" and ">" so the "&" in the entities added for them is not
            // escaped again; for example "A&B<1>" becomes "A&amp;B&lt;1&gt;". Quotes are left as
            // they are.
            if (name.contains("&")) {
                name = name.replace("&", "&amp;");
            }
            if (name.contains("<") || name.contains(">")) {
                name = name.replace("<", "&lt;").replace(">", "&gt;");
            }

            publisher = apps.get(i).getPublisher();
            // The publisher is capitalised, so "GOOGLE" becomes "Google". An empty publisher makes
            // substring throw StringIndexOutOfBoundsException. Only "&" is escaped in the
            // publisher. The version is escaped like the name, and a missing one is left empty.
            capitalisedPublisher = publisher.substring(0, 1).toUpperCase() + publisher.substring(1).toLowerCase();
            if (capitalisedPublisher.contains("&")) {
                capitalisedPublisher = capitalisedPublisher.replace("&", "&amp;");
            }
            String version = apps.get(i).getVersion() == null ? ""
                    : apps.get(i).getVersion().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

            // The element name carries the index, so the first app is wrapped in SoftwareItem0 and
            // the third in SoftwareItem2.
            sb.append("           <SoftwareItem" + i + ">" +
                    "    <Name>" + name + "</Name>" +
                    "    <Description>" + name + "</Description>" +
                    "    <LicenseID/>" +
                    "    <Publisher>" + capitalisedPublisher + "</Publisher>" +
                    "    <SerialNumber/>" +
                    "    <Version>" + version + "</Version>" +
                    "  </SoftwareItem" + i + ">");

        }

        return "<AndroidDnaAgent>                 <SoftwareInventory>                    <SoftwareItems>" +
                sb +
                "                     </SoftwareItems>    </SoftwareInventory></AndroidDnaAgent>";
    }
}
