/*
 * Binds each Entry of a topic to an inflated row_entry view. The entry's text is rendered as HTML
 * through Html.fromHtml, while author and date are set as plain strings.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the entries of a topic: each row shows the entry's text (HTML), author and date.
 */
public class EntryAdapter extends ArrayAdapter<Entry> {

    public EntryAdapter(Context context, ArrayList<Entry> entries) {
        // Resource id 0 is passed because getView inflates row_entry itself and does not rely on
        // ArrayAdapter's default layout.
        super(context, 0, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its layout and has its three texts overwritten. A new row is
        // inflated without attaching to the parent, since the list attaches it.
        View thisView = convertView;
        if (thisView==null)
            thisView = LayoutInflater.from(getContext()).inflate(R.layout.row_entry,parent,false);

        Entry entry = getItem(position);

        ((TextView)thisView.findViewById(R.id.tvEntryText)).setText(Html.fromHtml(entry.text));
        ((TextView)thisView.findViewById(R.id.tvEntryAuthor)).setText(entry.author);
        ((TextView)thisView.findViewById(R.id.tvEntryDate)).setText(entry.date);

        return thisView;
    }
}
