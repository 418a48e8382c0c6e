/*
 * Decides at launch which screen opens. The activity applies the stored theme, then runs
 * CheckStoredLogin off the main thread. When both session cookies are in prefs, the task copies
 * them into Holder.loginCookies and tests them by fetching the gundem topic list, which it parses
 * into Entry items. On the main thread, onPostExecute opens MainActivity when the check passed or
 * the guest flag is set, and LoginActivity otherwise. The splash activity then finishes.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeChanger.getTheme(getApplicationContext());

        // setTheme takes effect only when called before super.onCreate and setContentView inflate
        // the layout, so this order must be kept. Holder.limonTema is read right after
        // ThemeChanger.getTheme has run.
        if(!Holder.limonTema) {
            setTheme(R.style.orangeTheme);
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        new CheckStoredLogin().execute("");

    }

    private class CheckStoredLogin extends AsyncTask<String, Void, Boolean> {

        /**
         * The list is filled in doInBackground and read in onPostExecute. AsyncTask runs
         * onPostExecute after doInBackground has returned, so the list needs no locking.
         */
        ArrayList<Entry> entryList = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {

            boolean isLoginSuccessfull = false;

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

            String authCookie = sharedPref.getString("a", null);
            String sticky_id = sharedPref.getString("sticky_id", null);

            // Both cookies are needed. With either one missing, no request is made and the result
            // is false, so the guest flag alone decides in onPostExecute.
            if (authCookie != null && sticky_id != null) {

                Holder.loginCookies = new HashMap<String, String>();
                Holder.loginCookies.put("a", authCookie);
                Holder.loginCookies.put("sticky_id", sticky_id);

                //Bring gundem only if authcookie is still valid
                try {

                    Document document = Jsoup.connect(Holder.baseURL + "/basliklar/gundem").cookies(Holder.loginCookies).get();
                    Element div = document.getElementById("content-body").getElementsByClass("topic-list").first();

                    for (Element li : div.children()) {

                        // List items with no text are skipped.
                        if (li.text().length() > 0) {

                            String link = li.getElementsByTag("a").first().attr("href");
                            String pre_subject = li.getElementsByTag("a").first().html();
                            // The title is the anchor's inner HTML up to the first '<', if any. For
                            // example, "foo <small>12</small>" gives "foo".
                            String subject = pre_subject.split("<", 2)[0].trim();

                            // The count defaults to one. Exactly one small element gives its text
                            // instead, so small text 42 gives " (42)". Zero or several small
                            // elements keep " (1)".
                            String entryCount = " (1)";
                            if (li.getElementsByTag("small").size() == 1) {
                                entryCount = " (".concat(li.getElementsByTag("small").text()).concat(")");
                            }

                            entryList.add(new Entry(null, subject, null, entryCount, link));
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    // Any exception but a failed connection, including a parse error, logs the user
                    // out. The cookies are removed from memory and from prefs, so later launches go
                    // to LoginActivity unless the guest flag is set. A failed connection says
                    // nothing of the login: the stored cookies stay for the next launch.
                    Holder.loginCookies = null;
                    if (e instanceof IOException && !(e instanceof HttpStatusException)) return false;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove("a");
                    editor.remove("sticky_id");
                    editor.commit();
                    return false;

                }

                isLoginSuccessfull = true;

            }
            return isLoginSuccessfull;
        }

        @Override
        protected void onPostExecute(Boolean isLoginSuccessfull) {

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // The flag defaults to false, so without it a failed or skipped check leads to the
            // login screen. The key contains a dotless ı, unlike the variable name, and is read
            // exactly as written.
            boolean misafirOlmayiKabulEtti = sharedPref.getBoolean("misafirOlmayıKabulEtti", false);

            if (isLoginSuccessfull || misafirOlmayiKabulEtti) {

                // Entries are handed over only after a passed check. A guest start does not assign
                // Holder.gundemEntries here.
                if(isLoginSuccessfull) {
                    Holder.gundemEntries = entryList;
                }

                startActivity(new Intent(SplashActivity.this, MainActivity.class));

            } else {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            }

            // Finishing takes the splash off the back stack, so pressing back on the next screen
            // does not return here.
            finish();

        }
    }

}
