/*
 * Shows the open tabs as a grid and switches the visible page fragment when a tab is selected or
 * closed. Page fragments are found by the tag "TAG_" plus the tab id, and each loop over them
 * shows the match and hides every other fragment, one transaction per fragment. Closing a tab
 * first passes the selection to a neighbour, then removes the tab from TabManager's shared list,
 * updates the adapter and removes the tab's fragment. setCallback either finishes the activity
 * when no tabs remain or shows the page named by TabGridAdapter.selectedTag.
 */
package com.galrerio.android.dna.WebBrowser.tabs;


import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.Browser.WebViewHolder;
import com.galrerio.android.dna.WebBrowser.InternetMetering.InternetMeteringManager;
import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.WebBrowser.bookmarks.BookmarksFragment;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.BrowserLauncher;
import com.galrerio.android.dna.util.NetworkUtils;
import com.galrerio.android.dna.util.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class TabsFragment extends Fragment implements TabGridAdapter.TabActionListener, PageContainer.PageCallbackSetter
{
    RecyclerView recyclerView;
    private TabGridAdapter adapter;

    /**
     * Static tag of the tab last selected in the grid, in the same "TAG_" plus id form used for
     * fragment tags.
     */
    public static String currentTag;


    /**
     * Removes the tab from the manager's list, which is also the adapter's list, before notifying
     * the adapter, so the adapter already sees the shorter list. The full refresh rebinds every
     * card, which keeps the positions captured for the close buttons current.
     */
    private void removeTab(int position, TabItem currentTab)
    {
        TabManager.getInstance().getTabs().remove(position);
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, TabManager.getInstance().getTabs().size());
        adapter.notifyDataSetChanged();
        removeTabFragment(currentTab);
    }

    /**
     * Every fragment whose tag matches the tab is removed in a transaction of its own; untagged
     * fragments are skipped.
     */
    private void removeTabFragment(TabItem tab)
    {
        FragmentManager fm = getFragmentManager();
        Iterator<Fragment> iter = fm.getFragments().iterator();
        FragmentTransaction fragmentTransaction;
        while (iter.hasNext())
        {
            Fragment currentFragment = iter.next();
            if (currentFragment.getTag() != null && currentFragment.getTag().equals("TAG_" + tab.getId()))
            {
                fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.remove(currentFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Reports the tab's fragment tag together with its initial and current URL to the metering
     * manager.
     */
    private void recordMetering(TabItem tab)
    {
        InternetMeteringManager.getInstance().trackSession("TAG_" + tab.getId(), tab.getInitialUrl(), tab.getUrl(), null);
    }

    /**
     * Only hides this grid; the page to show has already been opened by the caller.
     */
    private void openNewTab()
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.hide(this);
        fragmentTransaction.commit();
    }

    /**
     * Picks the column count from screen size and orientation: an xlarge screen gets 4 columns in
     * landscape and 3 in portrait, any other size 3 and 2. Example: a normal phone held in
     * portrait gets 2 columns.
     */
    private void configureGrid()
    {
        int orientation = getResources().getConfiguration().orientation;
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int numberOfColumns;

        //xlarge screen size = tablet
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            numberOfColumns = orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
        }
        else
        {
            numberOfColumns = orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        recyclerView.setLayoutManager(layoutManager);

        ArrayList<TabItem> tabItems = TabManager.getInstance().getTabs();
        // Sorts TabManager's own list in place by tab order, so the manager's list keeps this
        // order afterwards.
        Collections.sort(tabItems);
        adapter = new TabGridAdapter(this, tabItems);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.tabs_fragment, container, false);

        FloatingActionButton fab = v.findViewById(R.id.fab);
        fab.setImageResource(R.drawable.fab_icon);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (NetworkUtils.isNetworkAvailable())
                {
                    // Opens a blank page and then hides this grid.
                    BrowserLauncher.openUrl("about:blank", getFragmentManager());
                    openNewTab();
                }
                else
                {
                    Toast.makeText(App.applicationContext, getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });


        recyclerView = v.findViewById(R.id.recycler_tabs);
        configureGrid();

        return v;
    }


    @Override
    public void onTabClose(int position, TabItem currentTab)
    {
        // The transfer is started before any selection change or removal, while the tab is still
        // in the list.
        SessionUtils.startTransfer(currentTab);

        // The size is measured before the removal and decides whether a first tab has a right-hand
        // neighbour.
        int size = TabManager.getInstance().getTabs().size();

        // Closing the selected tab when it is not first passes the selection to the tab on its
        // left. Example: closing position 2 selects position 1 and clears every other flag, the
        // closing tab's included.
        if (currentTab.isSelected() && position > 0)
        {
            if (TabManager.getInstance().getTabs().get(position - 1) != null)
            {
                TabManager.getInstance().getTabs().get(position - 1).setSelected(true);

                Iterator<TabItem> iter = TabManager.getInstance().getTabs().iterator();
                while (iter.hasNext())
                {
                    TabItem tabItem = iter.next();
                    if (tabItem.getId() != TabManager.getInstance().getTabs().get(position - 1).getId())
                    {
                        tabItem.setSelected(false);
                    }
                }
            }
        }
        else if (currentTab.isSelected() && position == 0 && size > 1)
        {
            if (TabManager.getInstance().getTabs().get(position + 1) != null)
            {
                TabManager.getInstance().getTabs().get(position + 1).setSelected(true);

                Iterator<TabItem> iter = TabManager.getInstance().getTabs().iterator();
                while (iter.hasNext())
                {
                    TabItem tabItem = iter.next();
                    if (tabItem.getId() != TabManager.getInstance().getTabs().get(position + 1).getId())
                    {
                        tabItem.setSelected(false);
                    }
                }
            }
        }
        // The removal comes last, so the indexes used above still point at the neighbours of the
        // closing tab.
        removeTab(position, currentTab);
    }

    @Override
    public void setCallback(BookmarksFragment.Refreshable callback)
    {
        // With no tabs left, the whole activity is closed.
        if (TabManager.getInstance().getTabs().size() == 0)
        {
            getActivity().finish();
        }
        else
        {
            FragmentManager fm = getFragmentManager();
            Iterator<Fragment> iter = fm.getFragments().iterator();
            FragmentTransaction fragmentTransaction;

            // Shows the page of the selected tab if it is hidden and hides every other fragment,
            // this grid included. An already visible page is skipped without a commit.
            while (iter.hasNext())
            {
                Fragment currentFragment = iter.next();
                // Shows the page of the selected tab if it is hidden and hides every other
                // fragment, this grid included. An already visible page is skipped without a
                // commit.
                if (currentFragment.getTag() != null && currentFragment.getTag().equals(TabGridAdapter.selectedTag))
                {
                    if (currentFragment.isHidden())
                    {
                        fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.show(currentFragment);
                    }
                    else
                    {
                        continue;
                    }
                }
                else
                {
                    fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.hide(currentFragment);
                }
                fragmentTransaction.commit();
            }

            // The shared WebView, if any, is resumed after the fragments are switched.
            if (WebViewHolder.getInstance().getWebView() != null)
            {
                WebViewHolder.getInstance().getWebView().onResume();
            }
        }

    }


    @Override
    public void onTabSelected(final TabItem tab)
    {
        // Usage is recorded before the page is shown.
        recordMetering(tab);
        tab.getWebView().onResume();
        // Forward navigation is turned off when the tab started at the redirection URL; the flag
        // is not set back to false here.
        if (tab.getInitialUrl().equals(AppPreferences.getRedirectionUrl()))
        {
            WebBrowserFragment.forwardDisabled = true;
        }

        // The tag is stored before the fragments are switched, for use outside this method.
        currentTag = "TAG_" + tab.getId();

        FragmentManager fm = getFragmentManager();
        Iterator<Fragment> iter = fm.getFragments().iterator();

        FragmentTransaction fragmentTransaction;
        // Works like the loop in setCallback but matches this tab's own tag: its page is shown if
        // hidden, and every other fragment, this grid included, is hidden.
        while (iter.hasNext())
        {
            Fragment currentFragment = iter.next();
            if (currentFragment.getTag() != null && currentFragment.getTag().equals("TAG_" + tab.getId()))
            {
                if (currentFragment.isHidden())
                {
                    fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.show(currentFragment);
                }
                else
                {
                    continue;
                }
            }
            else
            {
                fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.hide(currentFragment);
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The grid is rebuilt so that the column count follows the new orientation; this also
        // sorts the tab list again and creates a new adapter.
        configureGrid();
    }
}
