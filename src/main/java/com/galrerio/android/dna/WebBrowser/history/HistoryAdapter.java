package com.galrerio.android.dna.WebBrowser.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>
{
    private ArrayList<HistoryEntry> items;
    private HistoryActionListener listener;
    // per position: 0 = not yet computed, 1 = date header shown, 2 = no header
    private int[] headerShown;

    HistoryAdapter(HistoryActionListener listener, ArrayList<HistoryEntry> items)
    {
        this.items = items;
        this.listener = listener;
        // The cache is sized from the starting list and made afresh when an entry is removed.
        headerShown = new int[items.size()];
    }

    private String formatDate(Date date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        return dateFormat.format(date);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position)
    {
        if (items.get(position).getFavicon() != null)
        {
            holder.favicon.setImageBitmap(items.get(position).getFavicon());
        }
        else
        {
            holder.favicon.setImageDrawable(ContextCompat.getDrawable(App.applicationContext, R.mipmap.ic_launcher));
        }

        holder.titleView.setText(items.get(position).getTitle());
        holder.urlView.setText(items.get(position).getUrl());

        boolean showHeader = false;

        switch (headerShown[position])
        {
            case 0:
                // A header starts a new day group: on row 0, otherwise when this entry is older
                // than the one above it or that one has no date. Example: entries dated 3 May then
                // 2 May give a header on the second row. A row without a date has no header.
                showHeader = items.get(position).getDate() != null && (position == 0 || items.get(position - 1).getDate() == null
                        || items.get(position).getDate().before(items.get(position - 1).getDate()));
                // The answer is cached so rebinding a recycled row does not recompute it.
                headerShown[position] = showHeader ? 1 : 2;
                break;
            case 1:
                showHeader = true;
                break;
            case 2:
                showHeader = false;
                break;
        }

        if(showHeader)
        {
            holder.separator.setText(formatDate(items.get(position).getDate()));
            holder.separator.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.separator.setVisibility(View.GONE);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Uses the holder's current position instead of the bound one, because rows above
                // may have been removed since this row was bound.
                listener.onEntryOpened(items.get(holder.getAdapterPosition()));
            }
        });

        holder.separator.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //this is to stop people from clicking through to the history
            }
        });


        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read once: after the removal the holder has none. A second tap
                // on a row already removed finds no position and does nothing.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The listener is called before the list removal so the id is read while the entry
                // is still at this position.
                listener.onEntryDeleted(items.get(position).getId());
                items.remove(position);
                headerShown = new int[items.size()];
                notifyItemRemoved(position);
                // Rebinds every row from the removed position to the end.
                notifyItemRangeChanged(position, items.size() - position);
            }
        });
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_layout, parent, false);
        return new HistoryViewHolder(view);
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView favicon;
        private TextView titleView;
        private TextView urlView;
        private ImageView deleteButton;
        private TextView separator;

        HistoryViewHolder(View layout)
        {
            super(layout);
            favicon = layout.findViewById(R.id.history_favicon);
            titleView = layout.findViewById(R.id.history_title);
            urlView = layout.findViewById(R.id.history_url);
            deleteButton = layout.findViewById(R.id.history_delete);
            separator = layout.findViewById(R.id.separator);
        }
    }

    public void clear()
    {
        items.clear();
        // Rebinds the whole list, since every row is gone.
        notifyDataSetChanged();
    }

    public interface HistoryActionListener
    {
        void onEntryOpened(HistoryEntry entry);

        void onEntryDeleted(int id);
    }
}
