/*
 * Binds Entry objects to rows of the row_subject_badi layout, showing each entry's subject, author
 * and entry count, where a count of exactly "1" is shown as blank.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BadiSubjectAdapter extends ArrayAdapter<Entry>{

    public BadiSubjectAdapter(Context context, ArrayList<Entry> subjects){
        super(context,0,subjects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one in, so a new row is inflated only when
        // convertView is null.
        View thisView = convertView;
        if (thisView==null)
            thisView = LayoutInflater.from(getContext()).inflate(R.layout.row_subject_badi,parent,false);

        Entry entry = getItem(position);

        TextView tvSubject = thisView.findViewById(R.id.tvSubject);
        TextView tvWriter = thisView.findViewById(R.id.tvWriter);

        TextView tvEntryCount = thisView.findViewById(R.id.tvEntryCount);

        // Putting the literal first means a null entryCount does not throw here; it goes straight
        // to setText.
        if(!"1".equals(entry.entryCount))
            tvEntryCount.setText(entry.entryCount);
        else
            tvEntryCount.setText("");


        tvSubject.setText(entry.subject);
        tvWriter.setText(entry.author);

        return thisView;
    }
}
