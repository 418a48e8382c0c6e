/*
 * Checks MainActivity's own controls. These are the start tab read from prefs, and the search
 * field: opened, sent from the keyboard or the button, and closed by Back. Also covered are the
 * ayar tab's start-tab and theme choices, exit and sign-in, and the swipe hint that goes away
 * after the first refresh. Tabs are reached by moving the ViewPager directly, and settle then runs
 * whatever loads the tab starts.
 */
package com.ellatra.eksilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import org.junit.Test;

import sitestub.StandInSite;

public class MainActivityTest extends AppTestBase {

    int currentTab(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void startTabComesFromTheStoredChoice() {
        prefs().edit().putString("welcomeTab", "bugün").commit();
        // welcomeTab stores a tab by title, and bugün opens at index 0.
        assertEquals(0, currentTab(open(MainActivity.class, null)));
        prefs().edit().putString("welcomeTab", "badi").commit();
        // For a member, badi is index 2 and is opened there.
        assertEquals(1, currentTab(open(MainActivity.class, null))); // a guest has no badi tab
        assertEquals(2, currentTab(openMainSignedIn()));
    }

    @Test
    public void searchSentFromTheKeyboardOpensThatTopic() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.btSearch).performClick();
        assertTrue(main.searchOpened);
        main.etSearch.setText(" KAHVE ");
        // The text has spaces and capitals around it; IME_ACTION_DONE sends it and closes the
        // field.
        main.etSearch.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertFalse(main.searchOpened);
        EntryActivity entry = (EntryActivity) openNext(main);
        assertEquals(StandInSite.TOPIC_MANY_PAGES, entry.tvSubject.getText().toString());
        // A search opens the first page of the topic, 10 entries.
        assertEquals(10, ((android.widget.ListView) entry.findViewById(R.id.entryListView)).getAdapter().getCount());
    }

    @Test
    public void searchButtonSendsAndBackClosesTheField() {
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.btSearch).performClick();
        main.etSearch.setText("kedi");
        main.findViewById(R.id.btSearch).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        // A typed word becomes a full link under the base URL, unlike the site-relative links of
        // list rows.
        assertEquals(site.baseUrl() + "/kedi", sent.getStringExtra("link_of_subject"));
        assertEquals("by_subjectSearch", sent.getStringExtra("page_type"));

        main.findViewById(R.id.btSearch).performClick();
        main.etSearch.setText("kedi");
        // Back while the field has the keyboard closes it and clears the text.
        main.etSearch.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.searchOpened);
        assertEquals(0, main.etSearch.length());
        main.findViewById(R.id.btSearch).performClick();
        main.findViewById(R.id.btBackSearch).performClick();
        assertFalse(main.searchOpened);
        // Closing restores the very params object kept for the shown tab layout.
        assertSame(main.showParams, main.tabLayout.getLayoutParams());
        main.findViewById(R.id.btSearch).performClick();
        // A full Back press (down then up) reaching the activity closes only the field.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.searchOpened);
        assertFalse(main.isFinishing()); // Back closed the field only
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void ayarStoresStartTabAndThemeSurvivesARestart() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        TabFragmentAyar ayar = main.adapter.tabAyar;
        ayar.rgWelcomeTab.check(R.id.rbBugun);
        // The choice is stored at once, under the button's tab title.
        assertEquals("bugün", prefs().getString("welcomeTab", null));

        ayar.rgTheme.check(R.id.portakal);
        // Picking a theme restarts the screen: this one finishes and a new MainActivity is
        // started.
        assertTrue(main.isFinishing());
        MainActivity orange = (MainActivity) openNext(main);
        int orangeColour = orange.getResources().getColor(R.color.colorPrimaryOrange);
        assertEquals(orangeColour, ((ColorDrawable) orange.tabLayout.getBackground()).getColor());
        Holder.limonTema = true; // the app is started anew
        open(SplashActivity.class, null);
        // The splash reads the stored theme choice and sets limonTema back to false.
        assertFalse(Holder.limonTema);
    }

    @Test
    public void exitSignsOutAndGuestButtonOpensSignIn() throws Exception {
        MainActivity main = openMainSignedIn();
        shadowOf(main).getNextStartedActivity(); // the sign-in screen's own start of MainActivity
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        settle();
        main.adapter.tabAyar.btExit.performClick();

        assertNull(Holder.loginCookies);
        assertFalse(prefs().contains("a"));
        // Exit clears the session from Holder and from prefs, then starts the sign-in screen.
        assertFalse(prefs().contains("sticky_id"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity guest = open(MainActivity.class, null);
        ((ViewPager) guest.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        Button login = guest.adapter.tabAyar.btExit;
        // Signed out, the app runs as a guest, and ayar's button reads üyeliğe giriş and opens
        // sign-in.
        assertEquals("üyeliğe giriş", login.getText().toString());
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipeHintGoesAwayAfterTheFirstRefreshForGood() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        main.adapter.tabGundem.lvDahaDa.performClick(); // a page load is no refresh
        settle();
        // The hint is still attached after the page load.
        assertNotNull(main.tvSwipeInfo.getParent());

        pullToRefresh(main.adapter.tabGundem.swipeLayout);
        assertNull(main.tvSwipeInfo.getParent());
        // The first refresh detaches the hint and stores isRefreshed.
        assertTrue(prefs().getBoolean("isRefreshed", false));
        pullToRefresh(main.adapter.tabBugun.swipeLayout); // a second refresh removes nothing more

        Holder.isRefreshedBefore = false;
        // With the in-memory flag cleared, the stored flag alone keeps the hint off a new
        // MainActivity.
        assertNull(open(MainActivity.class, null).tvSwipeInfo.getParent());
    }
}
