/*
 * Checks the list tabs of MainActivity (gundem, bugun and badi) through their lists, "daha da"
 * footers, pull-to-refresh and row taps. It also covers the bugun refresh counter and how both
 * subject adapters show entry counts. Further pages load by clicking lvDahaDa and then settling
 * the queued loads. Refreshes call the layout's listener through AppTestBase. Two tests serve one
 * fixed page for every request, to cover a list without count tags and a page without any list.
 */
package com.ellatra.eksilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sitestub.StandInSite;

public class ListTabsTest extends AppTestBase {

    @Test
    public void gundemPagesUpToThreeRefreshesAndOpensATopic() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        TabFragmentGundem gundem = main.adapter.tabGundem;
        assertEquals(StandInSite.TOPIC_MANY_PAGES, row(gundem.lv, 0, R.id.tvSubject));
        // The count keeps the leading space and parentheses it has in the list.
        assertEquals(" (27)", row(gundem.lv, 0, R.id.tvEntryCount));

        gundem.lvDahaDa.performClick();
        settle();
        assertNotEquals(StandInSite.TOPIC_MANY_PAGES, row(gundem.lv, 0, R.id.tvSubject));
        assertEquals(View.VISIBLE, gundem.lvDahaDa.getVisibility());
        gundem.lvDahaDa.performClick();
        settle();
        // Gundem allows three pages. After two more loads the footer is INVISIBLE.
        assertEquals(View.INVISIBLE, gundem.lvDahaDa.getVisibility());
        // performClick returns false because the footer no longer has a click listener to call.
        assertFalse(gundem.lvDahaDa.performClick());

        // A refresh returns to page 1 and brings the footer back.
        pullToRefresh(gundem.swipeLayout);
        assertEquals(StandInSite.TOPIC_MANY_PAGES, row(gundem.lv, 0, R.id.tvSubject));
        assertEquals(View.VISIBLE, gundem.lvDahaDa.getVisibility());
        tapRow(gundem.lv, 0);
        Intent topic = shadowOf(main).getNextStartedActivity();
        // The row's link stays site-relative with its query, and page_type marks it as coming from
        // gundem.
        assertEquals("/kahve--100?a=popular", topic.getStringExtra("entry_link"));
        assertEquals("gundem", topic.getStringExtra("page_type"));
    }

    @Test
    public void bugunPagesWithoutLimitAndOpensTheDayView() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        TabFragmentBugun bugun = main.adapter.tabBugun;
        // Right after the first load the counter reads 0s.
        assertEquals("0s", bugun.tvBugunCounter.getText().toString());
        String first = row(bugun.lv, 0, R.id.tvSubject);
        // Pages 2 and 3 each replace the first row. The footer keeps its listener afterwards,
        // unlike gundem's three-page limit.
        for (int page = 2; page <= 3; page++) {
            bugun.lvDahaDa.performClick();
            settle();
            assertNotEquals(first, row(bugun.lv, 0, R.id.tvSubject));
        }
        assertTrue(bugun.lvDahaDa.hasOnClickListeners());
        pullToRefresh(bugun.swipeLayout);
        // A refresh brings back the same first row as the first load.
        assertEquals(first, row(bugun.lv, 0, R.id.tvSubject));
        tapRow(bugun.lv, 0);
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("entry_link").contains("?day="));
    }

    @Test
    public void bugunCounterStepsFromSecondsToMinutesToHours() {
        TabFragmentBugun bugun = open(MainActivity.class, null).adapter.tabBugun;
        String[] shown = new String[3];
        // 45 s shows 45s. 125 s floors to 2 minutes, shown as 2d. 7300 s floors to 2 hours, shown
        // as 2sa.
        long[] ago = {45_000L, 125_000L, 7_300_000L};
        for (int i = 0; i < 3; i++) {
            bugun.latestRefreshTimeInMilliseconds = System.currentTimeMillis() - ago[i];
            // The task is run by hand on the test thread instead of waiting for the timer to fire.
            bugun.timerTask.run();
            shown[i] = bugun.tvBugunCounter.getText().toString();
        }
        assertArrayEquals(new String[] {"45s", "2d", "2sa"}, shown);
    }

    @Test
    public void badiTogglesFavouritesPagesUpToFourAndOpensATopic() throws Exception {
        MainActivity main = openMainSignedIn();
        // Drops the MainActivity start recorded by the sign-in screen, so the check at the end
        // reads the row tap's intent.
        shadowOf(main).getNextStartedActivity();
        TabFragmentBadi badi = main.adapter.tabBadi;
        assertFalse(row(badi.lv, 0, R.id.tvWriter).isEmpty());
        String written = row(badi.lv, 0, R.id.tvSubject);

        badi.btFavladiklari.performClick();
        settle();
        assertEquals("favladıkları", badi.tvBadiTitle.getText().toString());
        assertEquals("<= yazdıkları", badi.btFavladiklari.getText().toString());
        // The adapter counts the footer as one extra row, so 10 topics are listed.
        assertEquals(10, badi.lv.getAdapter().getCount() - 1);
        for (int page = 2; page <= 4; page++) {
            assertEquals(View.VISIBLE, badi.lvDahaDa.getVisibility());
            badi.lvDahaDa.performClick();
            settle();
        }
        assertEquals(View.INVISIBLE, badi.lvDahaDa.getVisibility());
        assertEquals(10, badi.lv.getAdapter().getCount() - 1);

        badi.btFavladiklari.performClick();
        settle();
        assertEquals("yazdıkları", badi.tvBadiTitle.getText().toString());
        // Toggling back shows the written topics from page 1 again.
        assertEquals(written, row(badi.lv, 0, R.id.tvSubject));
        tapRow(badi.lv, 0);
        assertEquals("buddy_recent", shadowOf(main).getNextStartedActivity().getStringExtra("page_type"));
    }

    @Test
    public void topicWithoutCountTagIsListedInGundemAndBadi() throws Exception {
        serveOnly(ONE_TOPIC_LIST);
        // An empty cookie map makes the app treat the user as signed in, so the badi tab is built
        // and loads the same one-topic page.
        Holder.loginCookies = new HashMap<>();
        MainActivity main = open(MainActivity.class, null);

        assertEquals("tek başlık", row(main.adapter.tabGundem.lv, 0, R.id.tvSubject));
        assertEquals("tek başlık", row(main.adapter.tabBadi.lv, 0, R.id.tvSubject));
        assertEquals("can", row(main.adapter.tabBadi.lv, 0, R.id.tvWriter));
    }

    @Test
    public void badiPageWithoutTheListShowsAnEmptyPage() throws Exception {
        serveOnly("<p>giriş</p>"); // an ended session: the site answers with its sign-in page
        Holder.loginCookies = new HashMap<>();
        MainActivity main = open(MainActivity.class, null);

        assertEquals(1, main.adapter.tabBadi.lv.getAdapter().getCount()); // the "daha da" footer alone
        // Gundem also copes with the missing list and shows its footer alone.
        assertEquals(1, main.adapter.tabGundem.lv.getAdapter().getCount());
    }

    @Test
    public void bugunCounterStopsWhenTheScreenIsDestroyed() {
        // Built without open so the controller stays at hand for destroy.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        TabFragmentBugun bugun = screen.get().adapter.tabBugun;
        screen.destroy();

        // Any task will do. A cancelled java.util.Timer rejects scheduling with
        // IllegalStateException.
        TimerTask tick = new TimerTask() {
            @Override
            public void run() {
            }
        };
        assertThrows(IllegalStateException.class, () -> bugun.timer.schedule(tick, 0)); // the timer was cancelled
    }

    @Test
    public void countOfOneIsLeftBlankInBothSubjectAdapters() {
        List<Entry> rows = new ArrayList<>();
        rows.add(new Entry(null, "a &amp; b", "x", " (1)", "/a"));
        rows.add(new Entry(null, "c", "x", " (12)", "/c"));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new BuGundemSubjectAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(rows)));
        // A count of one is left blank, and the subject's HTML entity is decoded for display.
        assertEquals("", row(list, 0, R.id.tvEntryCount));
        assertEquals("a & b", row(list, 0, R.id.tvSubject));
        assertEquals(" (12)", row(list, 1, R.id.tvEntryCount));

        rows.get(0).entryCount = "1";
        rows.get(1).entryCount = "(1)";
        list.setAdapter(new BadiSubjectAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(rows)));
        assertEquals("", row(list, 0, R.id.tvEntryCount));
        // BadiSubjectAdapter blanks a bare 1 but shows (1) unchanged.
        assertEquals("(1)", row(list, 1, R.id.tvEntryCount));
    }
}
