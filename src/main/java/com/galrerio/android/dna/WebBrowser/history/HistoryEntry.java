/*
 * Holds one browsing-history row as read from the database: id, URL, favicon, title, date and
 * source, all set once by the package-private constructor and exposed only through getters.
 */
package com.galrerio.android.dna.WebBrowser.history;

import android.graphics.Bitmap;

import java.util.Date;

public class HistoryEntry
{
    private String url;
    private Bitmap favicon;
    private String title;
    private Date date;
    private String source;
    /**
     * Database row id, handed to the listener when the entry is deleted so the matching row can be
     * removed.
     */
    private int id;

    HistoryEntry(int id, String url, Bitmap favicon, String title, Date date, String source)
    {
        this.url = url;
        this.favicon = favicon;
        this.title = title;
        this.date = date;
        this.source = source;
        this.id = id;
    }

    public Date getDate()
    {
        return date;
    }

    public Bitmap getFavicon()
    {
        return favicon;
    }

    public int getId()
    {
        return id;
    }

    public String getSource()
    {
        return source;
    }

    public String getUrl()
    {
        return url;
    }

    public String getTitle()
    {
        return title;
    }
}
