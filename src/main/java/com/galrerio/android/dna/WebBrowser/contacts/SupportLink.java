package com.galrerio.android.dna.WebBrowser.contacts;

/**
 * One safeguarding support link sent by the server.
 */
public class SupportLink {

    private String name;
    private String url;
    private String phone;
    private String description;

    /**
     * Values are stored as given, with no checks, so any of them may be null. The parameter order
     * matches the columns of the esafeySupportLinks table.
     */
    public SupportLink(String name, String url, String phone, String description) {
        this.name = name;
        this.url = url;
        this.phone = phone;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }
}
