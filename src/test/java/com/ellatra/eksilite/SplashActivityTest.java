package com.ellatra.eksilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import sitestub.StandInSite;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void storedSessionOpensMainWithTheCheckedGundemList() throws Exception {
        signIn(StandInSite.USER_EMAIL, StandInSite.USER_PASSWORD);
        Holder.loginCookies = null; // a new start: only the stored cookies are left

        SplashActivity splash = open(SplashActivity.class, null);

        assertEquals(10, Holder.gundemEntries.size());
        assertEquals(StandInSite.TOPIC_MANY_PAGES, Holder.gundemEntries.get(0).subject);
        MainActivity main = (MainActivity) openNext(splash);
        assertTrue(splash.isFinishing());
        assertEquals(4, main.tabLayout.getTabCount());
        assertEquals(StandInSite.TOPIC_MANY_PAGES, row(main.adapter.tabGundem.lv, 0, R.id.tvSubject));
    }

    @Test
    public void failedCheckClearsStoredCookiesAndOpensSignIn() throws Exception {
        prefs().edit().putString("a", "old").putString("sticky_id", "old").commit();
        serveOnly("<p>giriş</p>"); // the site answers, but with no gündem list

        SplashActivity splash = open(SplashActivity.class, null);

        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("a"));
        assertFalse(prefs().contains("sticky_id"));
        assertNull(Holder.loginCookies);
    }

    @Test
    public void offlineStartKeepsStoredCookiesForTheNextStart() throws Exception {
        prefs().edit().putString("a", "old").putString("sticky_id", "old").commit();
        // With the server stopped the check gets no page at all, and that case must leave the
        // stored cookies in place.
        site.stop();

        SplashActivity splash = open(SplashActivity.class, null);

        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("old", prefs().getString("a", null));
        assertEquals("old", prefs().getString("sticky_id", null));
    }

    @Test
    public void topicWithoutCountTagPassesTheCheck() throws Exception {
        prefs().edit().putString("a", "old").putString("sticky_id", "old").commit();
        serveOnly(ONE_TOPIC_LIST);

        SplashActivity splash = open(SplashActivity.class, null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("tek başlık", Holder.gundemEntries.get(0).subject);
        // The row is expected to give an entry count of " (1)" even though its markup has no count
        // tag.
        assertEquals(" (1)", Holder.gundemEntries.get(0).entryCount);
        assertTrue(prefs().contains("a"));
    }
}
