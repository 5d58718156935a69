/*
 * Shows the browsing history as a list and lets the user open, delete or wipe its entries.
 * onCreateView inflates the layout and starts a HistoryLoader, whose background read comes back
 * through onHistoryLoaded; only then is the adapter built, so the adapter field stays null until
 * the load finishes. The adapter calls onEntryOpened and onEntryDeleted: opening hands the URL to
 * BookmarkUtils, and deleting removes the database row through HistoryUtils while the adapter
 * drops the entry from its own list.
 */
package com.galrerio.android.dna.WebBrowser.history;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.WebViewHolder;
import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.WebBrowser.bookmarks.BookmarksFragment;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.util.HistoryUtils;
import com.galrerio.android.dna.util.BookmarkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HistoryFragment extends Fragment implements HistoryAdapter.HistoryActionListener, HistoryLoader.LoadCallback, PageContainer.PageCallbackSetter
{
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;

    private void openUrl(String url)
    {
        BookmarkUtils.openBrowserFromFragment(this ,url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v = inflater.inflate(R.layout.history_fragment, container, false);

        TextView clearBrowsingData = v.findViewById(R.id.clearBrowsingData);
        clearBrowsingData.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears every history row in the database and then empties the list on screen to
                // match, once it is loaded.
                SQLiteDatabase db = BrowserDatabaseHelper.getInstance().getWritableDatabase();
                db.delete("history", null, null);
                db.close();
                // A tap before the load has finished clears only the database; the list built
                // afterwards comes from the emptied table.
                if (adapter != null)
                    adapter.clear();
            }
        });


        recyclerView = v.findViewById(R.id.history_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        new HistoryLoader(this);

        return v;
    }

    @Override
    public void onEntryDeleted(int id)
    {
       // Only the stored row is removed here; the adapter has already taken the entry out of its
       // list and updated the rows on screen.
       HistoryUtils.deleteHistory(id);
    }

    @Override
    public void setCallback(BookmarksFragment.Refreshable callback)
    {
        // When the page container sets the callback, the shared WebView is resumed if one exists.
        if (WebViewHolder.getInstance().getWebView() != null)
        {
            WebViewHolder.getInstance().getWebView().onResume();
        }
    }

    @Override
    public void onEntryOpened(HistoryEntry entry)
    {
        entry.getUrl().startsWith("https://m.youtube.com/watch?");
        openUrl(entry.getUrl());
    }

    @Override
    public void onHistoryLoaded(ArrayList<HistoryEntry> aHistoryEntryList)
    {
        // Sorts in place by source string in descending order, so a source of "b" comes before
        // "a". The adapter decides each date header by comparing an entry with the one above it,
        // so this order also decides where the headers fall.
        Collections.sort(aHistoryEntryList, Collections.reverseOrder(new Comparator<HistoryEntry>() {
            @Override
            public int compare(HistoryEntry first, HistoryEntry second) {
                return first.getSource().compareTo(second.getSource());
            }
        }));


        // A new adapter is built for each load, sized from the sorted list it is given.
        adapter = new HistoryAdapter(this, aHistoryEntryList);
        recyclerView.setAdapter(adapter);
    }
}
