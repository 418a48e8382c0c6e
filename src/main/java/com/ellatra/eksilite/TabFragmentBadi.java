/*
 * Shows a paged topic list from the site's badientry or badifav pages, fetched with
 * Holder.loginCookies and parsed from the HTML. BringBadiSubjects downloads one page in the
 * background, and onPostExecute replaces the list contents with it and rearms the item and footer
 * clicks. The fields keep the view and paging state between tasks: url is the page prefix of the
 * current mode and currentPageIndex is the page appended to it. Swipe refresh, the mode toggle and
 * the footer button each start a new task.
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

public class TabFragmentBadi extends Fragment {

    View view;
    ListView lv;
    String url;
    BadiSubjectAdapter adapter;
    SwipeRefreshLayout swipeLayout;
    LinearLayout lvDahaDa;
    TextView btFavladiklari;
    TextView tvBadiTitle;
    LayoutInflater dahaDaInflater;
    /**
     * The index is 1-based, and the footer loads pages up to 4.
     */
    int currentPageIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once per fragment instance and reused when onCreateView runs again.
        // The list and its paging therefore survive without a new download.
        if(view == null) {

            view = inflater.inflate(R.layout.fragment_tab_badi, container, false);
            url = Holder.baseURL + "/basliklar/badientry?p=";

            dahaDaInflater = LayoutInflater.from(getActivity());
            // The footer is inflated with no parent. It stays hidden until the first page arrives,
            // when onPostExecute gives it a click listener.
            lvDahaDa = (LinearLayout) dahaDaInflater.inflate(R.layout.bt_daha_da, null, false);
            lv = view.findViewById(R.id.subjectListView);
            lvDahaDa.setVisibility(View.INVISIBLE);

            if(Holder.limonTema == false) {
                TextView tv = lvDahaDa.findViewById(R.id.btDahaDa);
                tv.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOrange));
                tv.setTextColor(getResources().getColor(R.color.lightDarkOrange));
            }

            // As a footer it takes list position entryList.size(), which the item click handler
            // filters out.
            lv.addFooterView(lvDahaDa);

            swipeLayout = view.findViewById(R.id.swipe_refresh_layout_badi);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    Holder.isRefreshedRightNow = true;
                    // A refresh restarts from page 1 of the current mode.
                    currentPageIndex = 1;
                    swipeLayout.setRefreshing(true);
                    new BringBadiSubjects().execute();

                }
            });

            btFavladiklari = view.findViewById(R.id.btFavladiklari);
            tvBadiTitle = view.findViewById(R.id.tvBadiTitle);

            btFavladiklari.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title text holds the current mode. Each tap switches url to the other
                    // list and starts over at page 1.
                    if(tvBadiTitle.getText().equals("yazdıkları")) {

                        currentPageIndex = 1;
                        tvBadiTitle.setText("favladıkları");
                        btFavladiklari.setText("<= yazdıkları");
                        url = Holder.baseURL + "/basliklar/badifav?p=";

                        new BringBadiSubjects().execute();

                    } else {
                        currentPageIndex = 1;
                        tvBadiTitle.setText("yazdıkları");
                        btFavladiklari.setText("favladıkları =>");
                        url = Holder.baseURL + "/basliklar/badientry?p=";

                        new BringBadiSubjects().execute();
                    }

                }
            });

            if(Holder.limonTema == false) {
                btFavladiklari.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOrange));
                btFavladiklari.setTextColor(getResources().getColor(R.color.lightDarkOrange));
            }

            new BringBadiSubjects().execute();

        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class BringBadiSubjects extends AsyncTask<Void, Void, ArrayList<Entry>> {

        @Override
        protected ArrayList<Entry> doInBackground(Void... params) {
            ArrayList<Entry> entryList = new ArrayList<>();

            try {
                // For example, page 2 of the badientry mode fetches a URL ending in badientry?p=2.
                Document document = Jsoup.connect(url + currentPageIndex).cookies(Holder.loginCookies).get();
                Element div = document.getElementById("content-body").getElementsByClass("topic-list").first();

                for (Element link: div.children()) {

                    if(link.text().length() > 0) {
                        String entryLink = link.getElementsByTag("a").first().attr("href");
                        // The writer is the text of every element with class detail in the item.
                        String entryWriter = link.getElementsByClass("detail").text();

                        String preSubject = link.getElementsByTag("a").first().html();
                        // The subject is the anchor's HTML up to the first '<', trimmed. Split
                        // with limit 2 yields the whole string when there is no '<'.
                        String subject = preSubject.split("<", 2)[0].trim();

                        // Without exactly one small element the count is "1". With one, it is that
                        // element's text in parentheses, so text 7 gives "(7)".
                        String entryCount = "1";
                        if(link.getElementsByTag("small").size() == 1) {
                            entryCount = "(".concat(link.getElementsByTag("small").text()).concat(")");
                        }

                        entryList.add(new Entry(null, subject, entryWriter, entryCount, entryLink));
                    }
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
            // On an IOException, or a page without the topic list, the entries parsed so far are
            // returned, possibly none, and shown as the page.
            return entryList;
        }

        @Override
        protected void onPostExecute(final ArrayList<Entry> entryList) {

            // Each page replaces the previous one rather than being appended to it.
            adapter = new BadiSubjectAdapter(getActivity(), entryList);
            lv.setAdapter(adapter);
            lvDahaDa.setVisibility(View.VISIBLE);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions at or beyond the list size belong to the footer, so they open
                    // nothing.
                    if(position < entryList.size()) {
                        Intent intent = new Intent(getActivity().getBaseContext(), EntryActivity.class);
                        intent.putExtra("entry_link", entryList.get(position).link);
                        intent.putExtra("entry_subject", entryList.get(position).subject);
                        intent.putExtra("page_type", "buddy_recent");
                        startActivity(intent);
                    }

                }
            });

            // Paging stops at 4: on page 4 the footer is hidden instead of armed. A refresh or a
            // mode change goes back to page 1, and the line above shows the footer again.
            if(currentPageIndex != 4) {
                lvDahaDa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Both listeners are removed until the next page arrives. Repeated taps
                        // therefore cannot start overlapping loads or open an item from the old
                        // list.
                        lvDahaDa.setOnClickListener(null);
                        lv.setOnItemClickListener(null);

                        currentPageIndex ++;
                        Toast.makeText(getActivity(), "sayfa " + currentPageIndex + " yükleniyor", Toast.LENGTH_SHORT).show();
                        new BringBadiSubjects().execute();

                    }
                });
            } else {
                lvDahaDa.setVisibility(View.INVISIBLE);
            }

            swipeLayout.setRefreshing(false);

            // The first manual refresh removes the swipe hint from the activity and records the
            // refresh in prefs. Holder.isRefreshedBefore is shared with the other list tab, so the
            // removal runs only once; after that, findViewById would return null for the removed
            // view.
            if(Holder.isRefreshedRightNow && !Holder.isRefreshedBefore) {

                TextView tvSwipeInfo = getActivity().findViewById(R.id.tvSwipeInfo);
                ((ViewGroup)tvSwipeInfo.getParent()).removeView(tvSwipeInfo);

                SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("isRefreshed",true);
                editor.commit();
                Holder.isRefreshedBefore = true;

            }

        }
    }

}
