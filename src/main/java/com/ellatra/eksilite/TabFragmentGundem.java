/*
 * Shows the agenda topic list of the site in a swipe-refreshable ListView, one page at a time, up
 * to page three. The root view is built once and reused on later onCreateView calls. Each load
 * runs BringGundemSubjects, which either takes the list cached in Holder.gundemEntries or scrapes
 * the page numbered by currentPageIndex. When a load finishes, the adapter is replaced with that
 * page, item taps open EntryActivity, and the footer button advances the page and loads again. The
 * first swipe refresh also removes the swipe hint and records this in preferences.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TabFragmentGundem extends Fragment {

    View view;
    ListView lv;
    SwipeRefreshLayout swipeLayout;
    BuGundemSubjectAdapter adapter;
    /**
     * Sent as the p query parameter; swipe refresh resets it to 1 and the footer button raises it,
     * up to 3.
     */
    int currentPageIndex = 1;
    LayoutInflater dahaDaInflater;
    LinearLayout lvDahaDa;

    public TabFragmentGundem() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // view yalnızca ilk seferde oluşturulur
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tab_gundem, container, false);
            dahaDaInflater = LayoutInflater.from(getActivity());
            // The footer button is inflated with no parent so it can be attached through
            // addFooterView. It stays invisible until the first load sets its click listener.
            lvDahaDa = (LinearLayout) dahaDaInflater.inflate(R.layout.bt_daha_da, null, false);
            lv = view.findViewById(R.id.gundemListView);
            lvDahaDa.setVisibility(View.INVISIBLE);
            // With limonTema off, the footer uses the orange colour pair instead of its layout
            // colours.
            if (!Holder.limonTema) {
                TextView tv = lvDahaDa.findViewById(R.id.btDahaDa);
                tv.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOrange));
                tv.setTextColor(getResources().getColor(R.color.lightDarkOrange));
            }
            lv.addFooterView(lvDahaDa);


            // swipes for refreshing
            swipeLayout = view.findViewById(R.id.swipe_refresh_layout_gundem);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // onPostExecute reads this flag to decide whether to remove the one-time swipe
                    // hint.
                    Holder.isRefreshedRightNow = true;
                    currentPageIndex = 1;
                    swipeLayout.setRefreshing(true);
                    new BringGundemSubjects().execute();
                }
            });


            new BringGundemSubjects().execute();
        }
        return view;
    }

    /**
     * Returns the entries for the page in currentPageIndex, read when doInBackground runs.
     */
    private class BringGundemSubjects extends AsyncTask<Void, Void, ArrayList<Entry>> {
        @Override
        protected ArrayList<Entry> doInBackground(Void... voids) {
            ArrayList<Entry> entryList = new ArrayList<>();

            // hafızada sonuç varsa onu al
            if (Holder.gundemEntries != null) {
                entryList = Holder.gundemEntries;
                // The cache is cleared after use, so it is served only once; later loads,
                // including refresh and next page, go to the network.
                Holder.gundemEntries = null;
            } else {
                try {
                    Document doc;

                    String url = Holder.baseURL + "/basliklar/gundem" + "?p=" + currentPageIndex;

                    // login olmamışsa cookiesiz istek at
                    if (Holder.loginCookies == null)
                        doc = Jsoup.connect(url).get();
                    else // login olmuşsa cookies ekle
                        doc = Jsoup.connect(url).cookies(Holder.loginCookies).get();


                    // A missing content-body or topic-list throws a NullPointerException, caught
                    // below, so the task returns whatever was collected, possibly an empty list.
                    Element ul = doc.getElementById("content-body").getElementsByClass("topic-list").first();
                    for (Element li : ul.children()) {
                        // Items with no text carry no topic and are skipped.
                        if (li.text().length() > 0) {
                            String entryLink = li.getElementsByTag("a").first().attr("href");
                            String entrySubject = li.getElementsByTag("a").first().html();
                            // The subject is the anchor text before its first inner tag, if any, so
                            // "abc <small>12</small>" gives "abc".
                            String onlySubject = entrySubject.split("<", 2)[0].trim();
                            // The count defaults to one. Only an item with exactly one small tag
                            // takes its text, so a small of 42 gives " (42)".
                            String entryCount = " (1)";
                            if (li.getElementsByTag("small").size() == 1)
                                entryCount = " (" + li.getElementsByTag("small").text() + ")";
                            entryList.add(new Entry(null, onlySubject, null, entryCount, entryLink));
                        }
                    }
                } catch (IOException | NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
            return entryList;
        }

        @Override
        protected void onPostExecute(final ArrayList<Entry> entryList) {


            // The adapter holds only this list, so loading page 2 replaces page 1 on screen rather
            // than appending to it.
            adapter = new BuGundemSubjectAdapter(getActivity(), entryList);
            lv.setAdapter(adapter);

            lvDahaDa.setVisibility(View.VISIBLE);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The footer sits at position entryList.size(), so this bound keeps footer
                    // taps out of entryList.get.
                    if (position < entryList.size()) {
                        Intent mainIntent = new Intent(getActivity().getBaseContext(), EntryActivity.class);
                        mainIntent.putExtra("entry_link", entryList.get(position).link);
                        mainIntent.putExtra("entry_subject", entryList.get(position).subject);
                        mainIntent.putExtra("page_type", "gundem");
                        startActivity(mainIntent);
                    }
                }
            });

            // Once page 3 is shown, the footer is hidden; after a swipe refresh resets the page to
            // 1, the next onPostExecute shows it again.
            if (currentPageIndex != 3) {
                lvDahaDa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both listeners are dropped while the next page loads, so repeated taps
                        // cannot start parallel loads; onPostExecute sets them again.
                        lvDahaDa.setOnClickListener(null);
                        lv.setOnItemClickListener(null);

                        currentPageIndex++;
                        Toast.makeText(getActivity(), "sayfa " + currentPageIndex + " yükleniyor", Toast.LENGTH_SHORT).show();
                        // async de yükle entryleri
                        new BringGundemSubjects().execute();
                    }
                });
            } else {
                // currentPageIndex 3 oldu, l layoutu gizle
                lvDahaDa.setVisibility(View.INVISIBLE);
            }
            swipeLayout.setRefreshing(false);


            // kullanıcı ilk kez swipe ile refresh yaptıysa swipe bilgisini kaldır ve kaydet
            if (Holder.isRefreshedRightNow && !Holder.isRefreshedBefore) {
                TextView tvSwipeInfo = getActivity().findViewById(R.id.tvSwipeInfo);
                ((ViewGroup) tvSwipeInfo.getParent()).removeView(tvSwipeInfo);

                SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("isRefreshed",true);
                editor.commit();
                Holder.isRefreshedBefore = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
