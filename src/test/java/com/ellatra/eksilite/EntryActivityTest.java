/*
 * Checks the topic screen against the site started by AppTestBase. The tests cover the entries it
 * lists, the footer links that page forward and back, the page spinner, the title link, and the
 * toasts for a missing topic or a lost connection. Topics are opened either by tapping the first
 * gundem row or by building the intent directly with page_type and a link extra.
 */
package com.ellatra.eksilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sitestub.StandInSite;

public class EntryActivityTest extends AppTestBase {

    /**
     * The tests pair gundem with a site-relative entry_link, and by_subjectSearch with a full
     * link_of_subject.
     */
    EntryActivity openTopic(String pageType, String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
                .putExtra("page_type", pageType).putExtra(extra, value);
        return open(EntryActivity.class, intent);
    }

    ListView entries(EntryActivity entry) {
        return entry.findViewById(R.id.entryListView);
    }

    @Test
    public void topicFromGundemShowsEntriesLinksPagesAndTitleSearch() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        // The tap only records a started intent; openNext then builds the EntryActivity from it.
        tapRow(main.adapter.tabGundem.lv, 0);
        EntryActivity popular = (EntryActivity) openNext(main);
        assertEquals(StandInSite.TOPIC_MANY_PAGES, popular.tvSubject.getText().toString());
        assertEquals(5, entries(popular).getAdapter().getCount());
        assertTrue(row(entries(popular), 0, R.id.tvEntryText).startsWith("kahve hakkında"));
        assertFalse(row(entries(popular), 0, R.id.tvEntryAuthor).isEmpty());
        // The date must read as day, month, four-digit year, then hours and minutes.
        assertTrue(row(entries(popular), 0, R.id.tvEntryDate).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        // The popular view shows 5 entries with no spinner. Its footer offers the other 22, which
        // makes 27, the count gundem lists for this topic.
        assertEquals(View.INVISIBLE, popular.spinnerPage.getVisibility());
        assertEquals("22 entry daha >", popular.tvShowEntriesAfter.getText().toString());

        popular.tvShowEntriesAfter.performClick();
        EntryActivity all = (EntryActivity) openNext(popular);
        // Showing all entries replaces the screen, so the popular view finishes instead of staying
        // behind it.
        assertTrue(popular.isFinishing());
        assertEquals(View.VISIBLE, all.spinnerPage.getVisibility());
        // Three pages match 27 entries at the 10 a page that a search shows.
        assertEquals(3, all.spinnerPage.getAdapter().getCount());
        AdapterView.OnItemSelectedListener pick = all.spinnerPage.getOnItemSelectedListener();
        pick.onItemSelected(all.spinnerPage, null, 0, 0); // the spinner's own first selection
        // Reporting the page already shown starts nothing, so the spinner's initial selection does
        // not reload the screen.
        assertNull(shadowOf(all).getNextStartedActivity());
        pick.onItemSelected(all.spinnerPage, null, 1, 1);
        EntryActivity second = (EntryActivity) openNext(all);
        // The new screen opens with page 2 (index 1) preselected, and its first entry differs from
        // page 1's.
        assertEquals(1, second.spinnerPage.getSelectedItemPosition());
        assertNotEquals(row(entries(all), 0, R.id.tvEntryText), row(entries(second), 0, R.id.tvEntryText));

        second.tvSubject.performClick();
        Intent browser = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Tapping the title hands a site search for it to a browser through ACTION_VIEW.
        assertTrue(browser.getDataString().endsWith("#q=" + StandInSite.TOPIC_MANY_PAGES));
    }

    @Test
    public void dayViewLinksEarlierEntriesAndAOnePageTopicHasNoFooter() throws Exception {
        EntryActivity day = openTopic("gundem", "entry_link", "/kahve--100?day=" + LocalDate.now());
        // The day link shows today's single entry, and the header offers the 26 before it, again
        // 27 in all.
        assertEquals(1, entries(day).getAdapter().getCount());
        assertEquals("< 26 entry daha", day.tvShowEntriesBefore.getText().toString());
        assertEquals(View.INVISIBLE, day.tvShowEntriesAfter.getVisibility());
        day.tvShowEntriesBefore.performClick();
        // The earlier-entries link drops the day query and prefixes the base URL.
        assertEquals(site.baseUrl() + "/kahve--100", shadowOf(day).getNextStartedActivity().getStringExtra("link_of_subject"));

        EntryActivity small = openTopic("by_subjectSearch", "link_of_subject", site.baseUrl() + "/kitap");
        assertEquals(9, entries(small).getAdapter().getCount());
        // A nine-entry topic fits one page, so the footer is collapsed to zero height.
        assertEquals(0, small.findViewById(R.id.rlFooter).getLayoutParams().height);
    }

    @Test
    public void missingTopicSaysSoOrThatThereIsNoConnection() {
        openTopic("by_subjectSearch", "link_of_subject", site.baseUrl() + "/olmayan başlık");
        assertEquals("böyle bir başlık yok", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the network info and the site are removed, so the connectivity check and the
        // request fail together. Either way the test expects the no-connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        site.stop();
        openTopic("by_subjectSearch", "link_of_subject", site.baseUrl() + "/kahve");
        assertEquals("intenet bağlantın yok", ShadowToast.getTextOfLatestToast());
    }
}
