/*
 * Binds the open tabs to cards in a grid, each with a thumbnail, favicon, URL and close button.
 * Each time a selected tab is bound, its card gets the accent colour and its fragment tag, "TAG_"
 * plus the tab id, is written to the static selectedTag, which TabsFragment reads when it shows
 * pages again. Taps go to a TabActionListener: the thumbnail selects a tab, and the close button
 * reports a close along with the position captured at bind time.
 */
package com.galrerio.android.dna.WebBrowser.tabs;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;

import java.util.ArrayList;

public class TabGridAdapter extends RecyclerView.Adapter<TabGridAdapter.TabViewHolder>
{
    /**
     * Static and shared by every adapter instance; it holds the tag of the most recent selected
     * card that was bound and is never cleared when unselected cards are bound.
     */
    public static String selectedTag;
    private ArrayList<TabItem> tabs;
    private TabActionListener listener;

    /**
     * The list is kept by reference. TabsFragment passes TabManager's own list, so removals made
     * there show up here once the adapter is notified.
     */
    TabGridAdapter(TabActionListener listener, ArrayList<TabItem> tabs)
    {
        this.tabs = tabs;
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return tabs.size();
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position)
    {
        holder.bind(position, tabs.get(position), listener);
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        View tabView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_grid_layout, parent, false);
        return new TabViewHolder(tabView);
    }

    static class TabViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView thumbnailView;
        private ImageView faviconView;
        private TextView titleView;
        private ImageView closeButton;
        private LinearLayout selectionBar;

        private TabViewHolder(View v)
        {

            super(v);
            thumbnailView = v.findViewById(R.id.tabImage);
            faviconView = v.findViewById(R.id.favicon);
            titleView = v.findViewById(R.id.urlTitle);
            closeButton = v.findViewById(R.id.closeTab);
            selectionBar = v.findViewById(R.id.selection_bar);
        }

        void bind(final int position, final TabItem tab, final TabActionListener listener)
        {
            if (tab.isSelected())
            {
                selectionBar.setBackgroundResource(R.color.colorAccent);
                selectedTag = "TAG_" + tab.getId();
            }
            else
            {
                selectionBar.setBackgroundResource(R.color.tabBackground);
            }

            thumbnailView.setImageBitmap(tab.getThumbnail());

            // Starts from the default thumbnail size; only screens in the normal size class switch
            // to the normal dimension, and every other size class keeps the default.
            int thumbnailSize = (int) App.applicationContext.getResources().getDimension(R.dimen.tab_image_dimenDefault);

            if ((App.applicationContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            {
                thumbnailSize = (int) App.applicationContext.getResources().getDimension(R.dimen.tab_image_dimenNormal);
            }

            thumbnailView.getLayoutParams().height = thumbnailSize;
            thumbnailView.getLayoutParams().width = thumbnailSize;
            // The selection bar is given the thumbnail's width so that it spans exactly the image
            // above it.
            selectionBar.getLayoutParams().width = thumbnailSize;

            faviconView.setImageBitmap(tab.getFavicon());
            titleView.setText(tab.getUrl());

            thumbnailView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The flag is set before the listener runs; other tabs' flags are not cleared
                    // here.
                    tab.setSelected(true);
                    listener.onTabSelected(tab);
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Passes the position captured at the last bind, not one read from the holder
                    // at tap time, so it stays correct only while rows are rebound after each
                    // removal, which TabsFragment's removeTab triggers with notifyDataSetChanged.
                    listener.onTabClose(position, tab);
                }
            });
        }
    }

    public interface TabActionListener
    {
        void onTabSelected(TabItem tab);

        void onTabClose(int location, TabItem tab);
    }
}
