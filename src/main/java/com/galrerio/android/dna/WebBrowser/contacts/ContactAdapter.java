package com.galrerio.android.dna.WebBrowser.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerio.android.dna.R;

import java.util.ArrayList;

/**
 * Grid adapter of the report-a-concern contacts: each cell shows the contact's avatar and name.
 */
public class ContactAdapter extends ArrayAdapter<UserEntry> {

    /**
     * The list is handed to ArrayAdapter as given, so changes to it show up in the grid once
     * notifyDataSetChanged is called.
     */
    public ContactAdapter(Context context, ArrayList<UserEntry> contacts) {
        super(context, R.layout.contact_grid_item, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when the grid has no recycled cell to offer. attachToRoot is false because
        // the grid adds the returned view itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_grid_item, parent, false);
        }
        UserEntry contact = getItem(position);
        ImageView avatarView = convertView.findViewById(R.id.contactAvatar);
        // A contact without an avatar bitmap gets the default symbol. Setting it every time also
        // replaces a bitmap left on a recycled cell.
        if (contact.getAvatar() != null) {
            avatarView.setImageBitmap(contact.getAvatar());
        } else {
            avatarView.setImageResource(R.mipmap.user_symbol_blue);
        }
        ((TextView) convertView.findViewById(R.id.contactName)).setText(contact.getName());
        return convertView;
    }
}
