package com.galrerio.android.dna.WebBrowser.Browser;

/**
 * Tags under which the browser's screens and dialogs are added to their fragment manager.
 */
public class BrowserConstants {

    /**
     * Tags must be distinct within one fragment manager, since a lookup by tag cannot tell two
     * fragments under the same tag apart.
     */
    public static final String tabsCollections = "TABS_COLLECTIONS";
    public static final String historyCollections = "HISTORY_COLLECTIONS";
    public static final String bookmarkCollections = "BOOKMARK_COLLECTIONS";
    /**
     * This tag is also used by lookups outside the browser screens, so renaming it breaks them.
     */
    public static final String tagPreference = "PREFERENCE";
    public static final String sslCertificate = "SSL_CERTIFICATE";
    public static final String sslError = "SSL_ERROR";
    public static final String tabsSafeguarding = "SAFEGUARDING_RESOURCES";
    public static final String tagReportConcern = "REPORT_CONCERN";
    public static final String tagRcDetails = "REPORT_CONCERN_DETAILS";
    public static final String tagRcName = "REPORT_CONCERN_NAME";
    public static final String tagRcAttachments = "REPORT_CONCERN_ATTACHMENTS";
    public static final String tagRcRecipients = "REPORT_CONCERN_RECIPIENTS";
}
