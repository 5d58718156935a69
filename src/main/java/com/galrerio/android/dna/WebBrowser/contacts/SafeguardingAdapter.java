/*
 * Turns SupportLink items into list rows that show an underlined name in the primary colour, a
 * phone number and a description. The adapter is the click listener for every row. A click reads
 * the row's position back from the name view's tag and hands that item's URL, with the fragment
 * manager given at construction, to the ResourceClickListener.
 */
package com.galrerio.android.dna.WebBrowser.contacts;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;

import java.util.ArrayList;

public class SafeguardingAdapter extends ArrayAdapter<SupportLink> implements View.OnClickListener {
    private FragmentManager fragmentManager;
    private ResourceClickListener listener;

    public SafeguardingAdapter(ArrayList<SupportLink> data, Context context, FragmentManager fragmentManager, ResourceClickListener listener){
        super(context, R.layout.safeguarding_list_row, data);
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }

    /**
     * Caches the three text views of a row so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView contactView;
        TextView descriptionView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final SupportLink resource = getItem(position);
        View result;

        // New rows are inflated and tagged with their holder; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.safeguarding_list_row, parent, false);

            viewHolder.nameView = convertView.findViewById(R.id.urlName);
            viewHolder.contactView = convertView.findViewById(R.id.contactNumber);
            viewHolder.descriptionView = convertView.findViewById(R.id.urlDescription);

            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // A null item leaves all three fields with null text instead of throwing.
        String name = resource != null ? resource.getName() : null;
        viewHolder.nameView.setPaintFlags(viewHolder.nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        viewHolder.nameView.setTextColor(App.applicationContext.getResources().getColor(R.color.colorPrimary));
        viewHolder.nameView.setText(name);
        viewHolder.contactView.setText(resource != null ? resource.getPhone() : null);
        viewHolder.descriptionView.setText(resource != null ? resource.getDescription() : null);

        convertView.setOnClickListener(this);
        // The position is stored again on every bind because recycled rows move to new positions;
        // onClick depends on this tag.
        viewHolder.nameView.setTag(position);

        return result;
    }

    @Override
    public void onClick(View v) {
        // v is the row view, so the name view is found inside it to recover the bound position.
        TextView hrefView = v.findViewById(R.id.urlName);
        int position = (Integer) hrefView.getTag();
        SupportLink supportLink = getItem(position);

        // A null item at that position is skipped without calling the listener.
        if (supportLink != null)
            listener.onResourceSelected(supportLink.getUrl(), fragmentManager);
    }

    public interface ResourceClickListener{
        void onResourceSelected(String link, FragmentManager fragmentManager);
    }
}
