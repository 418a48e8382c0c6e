/*
 * Shows the site's bugun topic list page by page, with a counter of the time since the last load.
 * BringBugunSubjects fetches one page, with the session cookies when there are any. onPostExecute
 * replaces the list with that page, rearms the clicks and resets the counter. A Timer ticks every
 * second on its own thread and posts the counter update to the main thread through
 * Holder.mainActivity. The timer is cancelled in onDestroy.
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
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TabFragmentBugun extends Fragment {

    View view;
    ListView lv;
    SwipeRefreshLayout swipeLayout;
    LinearLayout lvDahaDa;
    TextView tvBugunCounter;
    LayoutInflater dahaDaInflater;
    BuGundemSubjectAdapter adapter;
    int currentPageIndex = 1;
    /**
     * The value stays null until the first load completes, so the counter is left untouched before
     * then.
     */
    Long latestRefreshTimeInMilliseconds = null;

    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {

            // Timer callbacks run on the Timer's background thread, and views may only be changed
            // on the main thread.
            Holder.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(latestRefreshTimeInMilliseconds != null) {
                        // The counter shows whole elapsed seconds under a minute, whole minutes
                        // with d under an hour, and whole hours with sa beyond that. So 45 gives
                        // "45s", 125 gives "2d" and 7300 gives "2sa".
                        int diffInSeconds = (int) ((System.currentTimeMillis() - latestRefreshTimeInMilliseconds)/1000);

                        if(diffInSeconds < 60) {
                            tvBugunCounter.setText(diffInSeconds + "s");
                        } else if(diffInSeconds < 60*60) {
                            tvBugunCounter.setText((diffInSeconds/60) + "d");
                        } else {
                            tvBugunCounter.setText((diffInSeconds/(60*60)) + "sa");
                        }
                    }

                }
            });

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Because the view is built only once, the timer task is also scheduled only once.
        // Scheduling the same TimerTask a second time makes Timer.schedule throw
        // IllegalStateException.
        if(view == null) {

            view = inflater.inflate(R.layout.fragment_tab_bugun, container, false);
            dahaDaInflater = LayoutInflater.from(getActivity());
            lvDahaDa = (LinearLayout) dahaDaInflater.inflate(R.layout.bt_daha_da, null, false);
            lv = view.findViewById(R.id.bugunListView);
            lvDahaDa.setVisibility(View.INVISIBLE);

            if(Holder.limonTema == false) {
                TextView tv = lvDahaDa.findViewById(R.id.btDahaDa);
                tv.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOrange));
                tv.setTextColor(getResources().getColor(R.color.lightDarkOrange));
            }

            lv.addFooterView(lvDahaDa);

            tvBugunCounter = view.findViewById(R.id.tvBugunCounter);
            swipeLayout = view.findViewById(R.id.swipe_refresh_layout_bugun);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    Holder.isRefreshedRightNow = true;
                    currentPageIndex = 1;
                    swipeLayout.setRefreshing(true);
                    new BringBugunSubjects().execute();

                }
            });


            // The first tick runs at once, then one follows every 1000 ms.
            timer.schedule(timerTask, 0, 1000);

            new BringBugunSubjects().execute();

        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the timer thread with the fragment, so ticks no longer touch its views.
        timer.cancel();
        super.onDestroy();
    }

    private class BringBugunSubjects extends AsyncTask<Void, Void, ArrayList<Entry>> {

        @Override
        protected ArrayList<Entry> doInBackground(Void... params) {
            ArrayList<Entry> entryList = new ArrayList<>();

            try {
                String url = Holder.baseURL + "/basliklar/bugun/" + currentPageIndex;

                Document document;
                // Without a session the page is fetched with no cookies. With a session the
                // cookies are sent.
                if(Holder.loginCookies == null) {
                    document = Jsoup.connect(url).get();
                } else {
                    document = Jsoup.connect(url).cookies(Holder.loginCookies).get();
                }

                Element div = document.getElementById("content-body").getElementsByClass("topic-list").first();

                for (Element link: div.children()) {

                    if(link.text().length() > 0) {

                        String entryLink = link.getElementsByTag("a").first().attr("href");

                        String subject;
                        String pre_subject = link.getElementsByTag("a").first().html();
                        // The subject is the anchor's HTML before the first '<', trimmed. Without
                        // a '<' the HTML is used whole and untrimmed.
                        if (pre_subject.contains("<")) {
                            subject = pre_subject.substring(0, pre_subject.indexOf('<')).trim();
                        } else {
                            subject = pre_subject;
                        }

                        // The count defaults to " (1)". Exactly one small element gives " (n)"
                        // from its text.
                        String entryCount = " (1)";
                        if(link.getElementsByTag("small").size() == 1) {
                            entryCount = " (".concat(link.getElementsByTag("small").text()).concat(")");
                        }

                        entryList.add(new Entry(null, subject, null, entryCount, entryLink));

                    }

                }
            } catch (IOException | NullPointerException e) {
                // On failure the entries parsed so far, possibly none, still replace the list.
                e.printStackTrace();
            }
            return entryList;
        }

        @Override
        protected void onPostExecute(final ArrayList<Entry> entryList) {

            adapter = new BuGundemSubjectAdapter(getActivity(), entryList);
            lv.setAdapter(adapter);
            lvDahaDa.setVisibility(View.VISIBLE);
            // The counter shows zero at once. The next timer tick recomputes it from
            // latestRefreshTimeInMilliseconds, which is set at the end of this method.
            tvBugunCounter.setText("0s");
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions at or beyond the list size belong to the footer, so they open
                    // nothing.
                    if(position < entryList.size()) {
                        Intent intent = new Intent(getActivity().getBaseContext(), EntryActivity.class);
                        intent.putExtra("entry_link", entryList.get(position).link);
                        intent.putExtra("entry_subject", entryList.get(position).subject);
                        intent.putExtra("page_type", "gundem");
                        startActivity(intent);
                    }

                }
            });

            // Unlike the badi tab there is no page limit, and each load rearms the footer. A click
            // removes both listeners until the next page arrives.
            lvDahaDa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    lvDahaDa.setOnClickListener(null);
                    lv.setOnItemClickListener(null);

                    currentPageIndex ++;
                    Toast.makeText(getActivity(), "sayfa " + currentPageIndex + " yükleniyor", Toast.LENGTH_SHORT).show();
                    new BringBugunSubjects().execute();

                }
            });


            swipeLayout.setRefreshing(false);

            // The swipe hint is removed on the first manual refresh only, as guarded by the flag
            // shared with the badi tab.
            if(Holder.isRefreshedRightNow && !Holder.isRefreshedBefore) {

                TextView tvSwipeInfo = getActivity().findViewById(R.id.tvSwipeInfo);
                ((ViewGroup)tvSwipeInfo.getParent()).removeView(tvSwipeInfo);

                SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("isRefreshed",true);
                editor.commit();
                Holder.isRefreshedBefore = true;

            }

            // The time is set after a failed load too, so the counter measures the time since the
            // last attempt finished.
            latestRefreshTimeInMilliseconds = System.currentTimeMillis();
        }
    }

}
