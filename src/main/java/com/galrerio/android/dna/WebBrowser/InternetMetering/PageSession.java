/*
 * Plain record of one row in the sessions table: id, title, url, start, stop and cpStart.
 * SessionLoader builds one from each loaded row with the full constructor. InternetMeteringManager
 * uses the package-private empty constructor and fills the session through setters.
 */
package com.galrerio.android.dna.WebBrowser.InternetMetering;

public class PageSession {

    /**
     * The row's id in sessions; closeSession updates the row with this id.
     */
    private int id;
    private String title;
    private String url;
    private String start;
    private String stop;
    private String cpStart;

    PageSession() {

    }

    public PageSession(String title, String url, String user, String start, String stop, String cpStart, String activeTime, int id) {
        this.title = title;
        this.url = url;
        this.start = start;
        this.stop = stop;
        this.cpStart = cpStart;
        this.id = id;
    }

    public String getCpStart() {
        return cpStart;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setActiveTime(String s) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getStop() {
        return stop;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }
}
