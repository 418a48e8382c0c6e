/*
 * Binds Entry objects to rows of the row_subject_bugundem layout, showing each subject with
 * "&amp;" turned back into "&", and the entry count, which is left blank when it equals " (1)".
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BuGundemSubjectAdapter extends ArrayAdapter<Entry> {

    public BuGundemSubjectAdapter(Context context, ArrayList<Entry> entries) {
        super(context, 0, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View thisView = convertView;
        if (thisView==null)
            thisView = LayoutInflater.from(getContext()).inflate(R.layout.row_subject_bugundem,parent,false);

        Entry entry = getItem(position);

        TextView tvSubject = thisView.findViewById(R.id.tvSubject);
        // The decoded text is written back into the Entry itself, so the object in the list
        // changes, not just this row.
        entry.subject = entry.subject.replace("&amp;","&");

        tvSubject.setText( entry.subject );

        TextView tvEntryCount = thisView.findViewById(R.id.tvEntryCount);
        // Counts here arrive in a spaced, parenthesised form: " (12)" is shown as is, and only "
        // (1)" is blanked.
        if (entry.entryCount.equals(" (1)"))
            tvEntryCount.setText("");
        else
            tvEntryCount.setText(entry.entryCount);


        return thisView;
    }
}
