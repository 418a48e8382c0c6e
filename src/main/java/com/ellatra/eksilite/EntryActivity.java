/*
 * Shows one topic's entries. onCreate applies the theme and wires the previous and next links,
 * then BringEntries fetches the topic page with Jsoup off the main thread and parses its pager,
 * show-more links, title and entry list. onPostExecute then fills the list, the page spinner and
 * the footer. Each way of moving on starts a new EntryActivity with page_type and link_of_subject
 * extras and finishes this one. The fields subject, spinnerInfo and moreEntriesURLs are written by
 * the background task and are only valid once it has finished.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EntryActivity extends AppCompatActivity {

    TextView tvSubject;
    TextView tvShowEntriesBefore,tvShowEntriesAfter;
    Spinner spinnerPage;
    /**
     * Stays null until the background task reads the topic title.
     */
    String subject = null;
    /**
     * Stays null when the page has no pager, which keeps the spinner hidden.
     */
    SpinnerInfo spinnerInfo;
    /**
     * Filled by the background task, then read in onPostExecute to set up the before and after
     * links.
     */
    ArrayList<Navigator> moreEntriesURLs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; the orange theme applies when limonTema is off.
        if (!Holder.limonTema)
            setTheme(R.style.orangeTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        tvSubject = findViewById(R.id.tvGeneralSubject);
        tvShowEntriesBefore = findViewById(R.id.tvShowEntriesBefore);
        tvShowEntriesAfter = findViewById(R.id.tvShowEntriesAfter);
        spinnerPage = findViewById(R.id.spinnerPage);

        if (!Holder.limonTema){
            tvSubject.setTextColor(getResources().getColor(R.color.colorPrimaryDarkOrange));
            tvShowEntriesBefore.setTextColor(getResources().getColor(R.color.colorPrimaryOrange));
            tvShowEntriesAfter.setTextColor(getResources().getColor(R.color.colorPrimaryOrange));
            findViewById(R.id.subjectDivider).setBackgroundColor(getResources().getColor(R.color.colorPrimaryOrange));
        }



        // Both navigation links share this listener, and each link's target URL is kept in its
        // view tag. Tags are only set in onPostExecute, so a click before that does nothing. A
        // clicked link turns the visited colour, and the new activity replaces this one.
        View.OnClickListener ShowEntriesListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null){

                    ((TextView)v).setTextColor(getResources().getColor(R.color.linkColorVisited));
                    Intent intent = new Intent(EntryActivity.this,EntryActivity.class);
                    intent.putExtra("page_type","show_more_entries");
                    intent.putExtra("link_of_subject", v.getTag().toString());
                    startActivity(intent);
                    finish();
                }
            }
        };

        tvShowEntriesBefore.setOnClickListener(ShowEntriesListener);
        tvShowEntriesAfter.setOnClickListener(ShowEntriesListener);

        // Loading starts at once; the results come back on the main thread in onPostExecute.
        new BringEntries().execute();


    }


    /**
     * Downloads and parses the topic page off the main thread and returns the entries found, or an
     * empty list on failure.
     */
    private class BringEntries extends AsyncTask<Void,Void,ArrayList<Entry>>{
        /**
         * URL of the topic page. For search types it is replaced after parsing with the topic's
         * own link, which the page spinner later passes on.
         */
        String entryLink;

        @Override
        protected ArrayList<Entry> doInBackground(Void... params) {
            ArrayList<Entry> entryList = new ArrayList<Entry>();


            // Picks the address from page_type. by_search and any unknown type prefix
            // Holder.baseURL to a relative path (link_of_subject or entry_link), while the other
            // types already carry a full URL. page_type is required, because a missing extra
            // throws before the try block.
            if(getIntent().getStringExtra("page_type").equals("by_search"))
                entryLink = Holder.baseURL + getIntent().getStringExtra("link_of_subject") ;
            else if(getIntent().getStringExtra("page_type").equals("by_subjectSearch"))
                entryLink = getIntent().getStringExtra("link_of_subject");
            else if(getIntent().getStringExtra("page_type").equals("show_more_entries"))
                entryLink = getIntent().getStringExtra("link_of_subject");
            else if(getIntent().getStringExtra("page_type").equals("change_page"))
                entryLink = getIntent().getStringExtra("link_of_subject");
            else
                entryLink = Holder.baseURL + getIntent().getStringExtra("entry_link");


            try {
                Connection.Response resp;

                // by_search queries the site root with q set to the typed subject, and the
                // response is parsed as the topic page.
                if (getIntent().getStringExtra("page_type").equals("by_search")){
                    // Login cookies are sent when present so the page matches the signed-in
                    // session; otherwise the request goes out without cookies.
                    if ( Holder.loginCookies != null ){
                        resp = Jsoup.connect(Holder.baseURL)
                                .data("q"  , getIntent().getStringExtra("entry_subject") )
                                .cookies( Holder.loginCookies )
                                .method(Connection.Method.GET)
                                .execute();
                    }else {
                        resp = Jsoup.connect(Holder.baseURL)
                                .data("q"  , getIntent().getStringExtra("entry_subject") )
                                .method(Connection.Method.GET)
                                .execute();
                    }
                }
                else if(getIntent().getStringExtra("page_type").equals("change_page"))
                {
                    // Drops any focusto query so that p alone picks the page. For example,
                    // .../t?focusto=9 with page 3 is requested as .../t?p=3.
                    entryLink = entryLink.split("\\?focusto")[0];
                     if( Holder.loginCookies != null){
                         resp = Jsoup.connect(entryLink)
                                 .data("p" , getIntent().getStringExtra("selected_page"))
                                 .cookies(Holder.loginCookies)
                                 .method(Connection.Method.GET)
                                 .execute();
                    }else {
                         resp = Jsoup.connect(entryLink)
                                 .data("p" , getIntent().getStringExtra("selected_page"))
                                 .method(Connection.Method.GET)
                                 .execute();
                    }

                } else {
                    if( Holder.loginCookies != null){
                        resp = Jsoup.connect(entryLink)
                                .cookies(Holder.loginCookies)
                                .method(Connection.Method.GET)
                                .execute();
                    }else {
                        resp = Jsoup.connect( entryLink)
                                .method(Connection.Method.GET)
                                .execute();
                    }
                }
                Document doc = resp.parse();
                Element topic = doc.getElementById("topic");

                // Search results do not carry the topic's own address, so it is read from the
                // title anchor, and the spinner then pages with that link.
                if( getIntent().getStringExtra("page_type").equals("by_subjectSearch") || getIntent().getStringExtra("page_type").equals("by_search") )
                    entryLink = Holder.baseURL + topic.getElementById("title").getElementsByTag("a").first().attr("href");

                Log.d("mesaj",entryLink);

                // Reset first so a page without a pager leaves no spinner.
                spinnerInfo = null;
                if(topic.getElementsByClass("pager").size() > 0){
                    Element pager = topic.getElementsByClass("pager").first();
                    // Pager values are kept as raw attribute strings and parsed later in
                    // onPostExecute.
                    spinnerInfo = new SpinnerInfo(pager.attr("data-pagecount"),pager.attr("data-currentpage") );
                }



                moreEntriesURLs = new ArrayList<>();
                // A show-more link followed directly by the entry list sits above the entries; any
                // other counts as below.
                for(Element e : topic.getElementsByClass("showall more-data") ){
                    String aboveOrBelow;
                    if( e.nextElementSibling().id().equals("entry-list"))
                        aboveOrBelow = "above";
                    else
                        aboveOrBelow = "below";
                    moreEntriesURLs.add(new Navigator(Holder.baseURL + e.attr("href") , e.text() , aboveOrBelow  ));
                }

                subject = topic.getElementById("title").text();


                Elements entryListElement = doc.getElementById("entry-list").getElementsByTag("li");
                for(Element li : entryListElement  ){

                    String entryId,author,authorId,isFavorited,favoriteCount,text,date;

                    entryId = li.attr("data-id");
                    author = li.attr("data-author");
                    authorId = li.attr("data-author-id");
                    isFavorited = li.attr("data-isfavorite");
                    favoriteCount = li.attr("data-favorite-count");
                    // Content is kept as HTML markup rather than plain text.
                    text = li.getElementsByClass("content").first().html();
                    date = li.getElementsByClass("entry-date permalink").first().text();

                    // Every entry from this response shares the same cookie map.
                    Map<String,String> pageCookies = resp.cookies();

                    entryList.add(new Entry(entryId,author,authorId,isFavorited,favoriteCount,text,date,pageCookies));
                }

            }catch (Exception e ){
                Log.e("hata",e.toString());
            }


            return entryList;
        }

        @Override
        protected void onPostExecute(ArrayList<Entry> entryList) {
            // An empty list is explained by connectivity: with an active network the topic is
            // reported as not existing, and without one as having no connection.
            if (entryList.size() == 0){
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected)
                    Toast.makeText(EntryActivity.this, "böyle bir başlık yok", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(EntryActivity.this, "intenet bağlantın yok", Toast.LENGTH_SHORT).show();

            }
             else {

                EntryAdapter adapter = new EntryAdapter(EntryActivity.this, entryList );
                final ListView lv = findViewById(R.id.entryListView);
                lv.setAdapter(adapter);
                tvSubject.setText(subject);
                // Tapping the title opens a browser web search for the subject, which is appended
                // after #q=.
                tvSubject.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     String url = "https://www.google.com.tr/#q=" + subject ;
                                                     URL urlSearch = null;
                                                     try {
                                                         urlSearch = new URL(url);
                                                         Log.d("urlToSearch", urlSearch.toString() );
                                                         Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSearch.toString()));
                                                         startActivity(browserIntent);
                                                     } catch (MalformedURLException e) {
                                                         e.printStackTrace();
                                                     }

                                                 }
                                             }
                );

                if (spinnerInfo != null){

                    spinnerPage.setVisibility(View.VISIBLE);
                    ArrayList<String> pages = new ArrayList<>();

                    // Page labels are padded with spaces. The spinner position is the page number
                    // minus one, so a currentPage of "3" selects position 2.
                    for (int i = 1; i <= Integer.parseInt( spinnerInfo.pageCount ); i++)
                        pages.add("    " + Integer.toString(i) + "    ");

                    ArrayAdapter<String> adapt = new ArrayAdapter<String>(EntryActivity.this, android.R.layout.simple_spinner_item, pages);
                    adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinnerPage.setAdapter(adapt);
                    spinnerPage.setSelection(  Integer.parseInt(spinnerInfo.currentPage) - 1 );

                    spinnerPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String selectedPage = Integer.toString(position+1);
                            // The listener also fires for the page already shown, such as on the
                            // first selection. Comparing with currentPage stops that from
                            // reloading: position 2 gives "3", which equals "3", so nothing
                            // happens.
                            if(!selectedPage.equals(spinnerInfo.currentPage)) {
                                Log.d("seçilen sayfa", selectedPage);
                                Intent intent = new Intent(EntryActivity.this, EntryActivity.class);
                                intent.putExtra("page_type", "change_page");
                                // entryLink is the topic link resolved above; the change_page
                                // request later strips any focusto part from it.
                                intent.putExtra("link_of_subject",entryLink);
                                intent.putExtra("selected_page",selectedPage);
                                startActivity(intent);
                                finish();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                // Each Navigator sets the before or after link text, underlined with an arrow, and
                // stores its URL as the tag the click listener reads. A second link on the same
                // side overwrites the first.
                if (moreEntriesURLs.size() != 0){
                    for (Navigator n : moreEntriesURLs){
                        if(n.aboveOrBelow.equals("above") ){
                            tvShowEntriesBefore.setText(Html.fromHtml("<u>< " + n.text + "</u>"));
                            tvShowEntriesBefore.setTag(n.url);
                            tvShowEntriesBefore.setVisibility(View.VISIBLE);
                        }
                        else{
                            tvShowEntriesAfter.setText(Html.fromHtml("<u>" + n.text + " ></u>"));
                            tvShowEntriesAfter.setTag(n.url);
                            tvShowEntriesAfter.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // collapse the footer when there is nothing to navigate to
                if (spinnerPage.getVisibility() == View.INVISIBLE && tvShowEntriesBefore.getVisibility() == View.INVISIBLE  && tvShowEntriesAfter.getVisibility() == View.INVISIBLE ){
                    // Gives the footer full width and zero height, which hides it while keeping it
                    // in the layout.
                    findViewById(R.id.rlFooter).setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , 0) );
                }

            }
        }
    }

    /**
     * Raw pager attributes. Both are parsed with Integer.parseInt in onPostExecute, so they must
     * be numeric.
     */
    class SpinnerInfo{
        String pageCount,currentPage;

        public SpinnerInfo(String pageCount, String currentPage) {
            this.pageCount = pageCount;
            this.currentPage = currentPage;
        }
    }

    /**
     * One show-more link: its absolute URL, its label, and whether it sits "above" or "below" the
     * entry list.
     */
    class Navigator{
        String url,text,aboveOrBelow ;

        public Navigator(String url, String text, String aboveOrBelow) {
            this.url = url;
            this.text = text;
            this.aboveOrBelow = aboveOrBelow;
        }
    }
}
