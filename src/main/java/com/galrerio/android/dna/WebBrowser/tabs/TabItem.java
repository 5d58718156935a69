/*
 * Holds one open browser tab: its WebView, thumbnail, favicon, URLs, title, selection flag, id and
 * sort order. Tabs compare by order, which TabsFragment uses to sort the grid, and TabManager
 * assigns the order when a tab is added.
 */
package com.galrerio.android.dna.WebBrowser.tabs;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.io.Serializable;

public class TabItem implements Comparable<TabItem>, Serializable
{
    private Bitmap thumbnail;
    private Bitmap favicon;
    private String currentUrl;
    private String url;
    private String title;
    private String initialUrl;
    private boolean selected;
    private int order;
    private int id;
    private WebView webView;


    /**
     * The parameters come in a different order from the fields: id is the fourth argument, url the
     * seventh and currentUrl the eighth.
     */
    public TabItem(WebView webView, int order, String initialUrl, int id, Bitmap thumbnail, Bitmap favicon, String url, String currentUrl, String title, boolean selected)
    {
        this.initialUrl = initialUrl;
        this.id = id;
        this.thumbnail = thumbnail;
        this.favicon = favicon;
        this.url = url;
        this.currentUrl = currentUrl;
        this.title = title;
        this.selected = selected;
        this.order = order;
        this.webView = webView;
    }

    public int getOrder()
    {
        return order;
    }

    @Override
    public int compareTo(TabItem t)
    {
        // Sorts ascending by order: a tab with order 2 against one with order 5 gives -3, so order
        // 2 comes first.
        return this.order - t.order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }


    /**
     * Only this setter changes the selection flag; keeping a single tab selected is left to
     * TabManager and TabsFragment.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public Bitmap getFavicon()
    {
        return favicon;
    }

    public int getId()
    {
        return id;
    }

    public Bitmap getThumbnail()
    {
        return thumbnail;
    }

    public String getCurrentUrl()
    {
        return currentUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public String getInitialUrl()
    {
        return initialUrl;
    }

    public String getUrl()
    {
        return url;
    }

    public WebView getWebView()
    {
        return webView;
    }

    public boolean isSelected()
    {
        return selected;
    }
}
