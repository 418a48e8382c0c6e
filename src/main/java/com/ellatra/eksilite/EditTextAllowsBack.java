/*
 * An AppCompatEditText that watches Back before the keyboard handles it. When the main activity's
 * search is open, it closes the search: it clears the search field, collapses the field and its
 * back button with hideParams, and shows the tab layout again.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class EditTextAllowsBack extends AppCompatEditText {
    Context context;
    public EditTextAllowsBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    @Override public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // Holder.mainActivity must already be set before this view receives key events.
        if (keyCode == KeyEvent.KEYCODE_BACK && Holder.mainActivity.searchOpened){
            Holder.mainActivity.searchOpened = false;
            Holder.mainActivity.etSearch.getText().clear();
            Holder.mainActivity.etSearch.setLayoutParams(Holder.mainActivity.hideParams);
            Holder.mainActivity.tabLayout.setLayoutParams(Holder.mainActivity.showParams);
            Holder.mainActivity.btBackSearch.setLayoutParams(new LinearLayout.LayoutParams(Holder.mainActivity.hideParams));
            Log.d("test","testtirr");
        }

        // Returning false passes Back on to the keyboard as usual, so it still hides the IME.
        return false;
    }


}
