package com.galrerio.android.dna.WebBrowser.history;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One history row as read from the database; the id is the row key used for deletion.
 */
public class HistoryEntry
{
    private String url;
    private Bitmap favicon;
    private String title;
    private Date date;
    private String source;
    private int id;

    HistoryEntry(int acId, String acUrl, Bitmap acFavicon, String aTitle, Date aDate, String acSource)
    {
        url = acUrl;
        favicon = acFavicon;
        title = aTitle;
        // May be null when the stored text does not parse; the adapter then shows no header for
        // that row.
        date = aDate;
        source = acSource;
        id = acId;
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
