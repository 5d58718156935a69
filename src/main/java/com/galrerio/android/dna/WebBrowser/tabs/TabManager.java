/*
 * Keeps the one shared list of open tabs, reached through getInstance. addTab deselects every
 * other tab, replaces any tab with the same id and numbers new tabs from a static counter. getTabs
 * returns the live list itself, so callers that sort it or remove from it change the manager's
 * state directly.
 */
package com.galrerio.android.dna.WebBrowser.tabs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class TabManager implements Serializable
{
    private static final TabManager instance = new TabManager();

    /**
     * Shared counter for new tabs' order values. It starts at 0, so the first new tab gets order
     * 1, and clearTabs does not reset it.
     */
    private static int nextId = 0;

    private ArrayList<TabItem> tabs = new ArrayList<>();

    private TabManager()
    {
        //Singleton
    }

    /**
     * Tabs are matched by id, not by object identity.
     */
    private boolean containsId(TabItem aTabItem)
    {

        Iterator<TabItem> iterator = tabs.iterator();
        while (iterator.hasNext())
        {
            TabItem currentTab = iterator.next();
            if (currentTab.getId() == aTabItem.getId())
            {
                return true;
            }
        }

        return false;
    }

    private void deselectOthers(int id)
    {
        for(TabItem item : tabs)
        {
            if(item.getId() != id)
            {
                item.setSelected(false);
            }
        }
    }

    private void removeById(TabItem aTabItem)
    {
        for(int i = 0; i < tabs.size(); i++)
        {
            if(tabs.get(i).getId() == aTabItem.getId())
            {
                tabs.remove(i);
            }
        }
    }

    public static TabManager getInstance()
    {
        return instance;
    }

    public TabItem getTabById(int id)
    {
        Iterator<TabItem> iterator = tabs.iterator();
        while (iterator.hasNext())
        {
            TabItem currentTab = iterator.next();
            if (currentTab.getId() == id)
            {
                return currentTab;
            }
        }
        return null;
    }


    public ArrayList<TabItem> getTabs()
    {
        return tabs;
    }

    /**
     * Example: with nextId at 3, a tab whose id is new gets order 4 and the order argument is
     * ignored. A tab whose id is already present replaces the old entry, keeps the order argument
     * and is appended at the end of the list.
     */
    public void addTab(TabItem aTabItem, int order)
    {
        deselectOthers(aTabItem.getId());
        if(containsId(aTabItem))
        {
            removeById(aTabItem);
        }
        else
        {
            order = ++nextId;
        }
        aTabItem.setOrder(order);
        tabs.add(aTabItem);
    }

    public void clearTabs()
    {
        tabs.clear();
    }
}
