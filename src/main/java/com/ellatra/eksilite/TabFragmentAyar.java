/*
 * Builds the settings tab, where the user picks the starting tab and the theme and logs in or out.
 * Choices are read from and written to the "prefs" SharedPreferences through one editor that all
 * the listeners share. The theme choice goes through ThemeChanger. The exit button's action
 * depends on whether Holder.loginCookies holds a session when the view is built.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class TabFragmentAyar extends Fragment {

    RadioGroup rgWelcomeTab, rgTheme;
    Button btExit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_ayar, container, false);

        final SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // The value defaults to gündem when nothing is stored. A stored value that matches none of
        // the three strings below leaves the group with no button checked.
        String welcomeTab = sharedPref.getString("welcomeTab", "gündem");

        rgWelcomeTab = view.findViewById(R.id.rgWelcomeTab);

        if(welcomeTab.equals("bugün")) {
            rgWelcomeTab.check(R.id.rbBugun);
        } else if(welcomeTab.equals("gündem")) {
            rgWelcomeTab.check(R.id.rbGundem);
        } else if(welcomeTab.equals("badi")) {
            rgWelcomeTab.check(R.id.rbBadi);
        }

        // The badi button is hidden when there is no session. INVISIBLE keeps its space in the
        // layout.
        if(Holder.loginCookies == null) {
            view.findViewById(R.id.rbBadi).setVisibility(View.INVISIBLE);
        }

        // The listener is attached after the initial check, so restoring the saved choice writes
        // nothing back. The stored value is the button's visible text, so the labels must equal
        // the strings compared above.
        rgWelcomeTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                editor.putString("welcomeTab", ((RadioButton)group.findViewById(checkedId)).getText().toString());
                editor.commit();
            }
        });

        btExit = view.findViewById(R.id.btExit);

        if(Holder.limonTema == false) {
            btExit.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOrange));
            btExit.setTextColor(getResources().getColor(R.color.lightDarkOrange));
        }

        // The branch is chosen once, when the view is built. A change of login state while the tab
        // is shown does not rewire the button.
        if(Holder.loginCookies != null) {
            btExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The session is dropped from memory and from prefs, so SplashActivity finds
                    // no cookies on the next launch.
                    Holder.loginCookies = null;

                    editor.remove("a");
                    editor.remove("sticky_id");
                    editor.commit();

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().finish();
                    startActivity(intent);

                }
            });
        } else {
            // Without a session the same button is relabelled and leads to the login screen.
            btExit.setText("üyeliğe giriş");
            btExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().finish();
                    startActivity(intent);

                }
            });
        }

        rgTheme = view.findViewById(R.id.rgTheme);
        // As with the welcome tab, checking before the listener is attached keeps the initial
        // state from calling ThemeChanger.
        if(Holder.limonTema) rgTheme.check(R.id.limon);
        else rgTheme.check(R.id.portakal);

        rgTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                // Any label other than limon selects the orange theme.
                String pickedTheme = ((RadioButton)group.findViewById(checkedId)).getText().toString();

                if(pickedTheme.equals("limon")) {
                    ThemeChanger.changeTheme(true);
                } else {
                    ThemeChanger.changeTheme(false);
                }

                editor.commit();
            }
        });


        return view;
    }
}
