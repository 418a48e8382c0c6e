/*
 * Checks the sign-in screen against the site's user account. A good sign-in stores cookies, and
 * with Remember checked also the fields. Empty fields show an error and queue no load. A refused
 * sign-in shows a popup. The guest button skips sign-in on later starts. The web sign-in picks up
 * the page's cookies. Because every AsyncTask goes to AppTestBase's paused executor,
 * hasQueuedTasks shows whether a request was started.
 */
package com.ellatra.eksilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import sitestub.StandInSite;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void goodSignInStoresCookiesAndRememberedFieldsAndOpensMainWithBadi() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email)).setText(StandInSite.USER_EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(StandInSite.USER_PASSWORD);
        ((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(true);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The click only queues the sign-in request; settle runs it and delivers the result.
        settle();

        assertEquals(StandInSite.USER_EMAIL, prefs().getString("email", null));
        assertEquals(StandInSite.USER_PASSWORD, prefs().getString("password", null));
        // The stored cookie a is the same value the app holds in Holder.loginCookies.
        assertEquals(Holder.loginCookies.get("a"), prefs().getString("a", null));
        assertNotNull(prefs().getString("sticky_id", null));
        MainActivity main = (MainActivity) openNext(login);
        // A member gets badi as the third tab, already loaded with 10 topics plus the footer row.
        assertEquals("badi", main.tabLayout.getTabAt(2).getText());
        assertEquals(10, main.adapter.tabBadi.lv.getAdapter().getCount() - 1);
    }

    @Test
    public void emptyFieldShowsTheErrorAndSendsNothing() {
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email)).setText(StandInSite.USER_EMAIL);
        login.findViewById(R.id.email_sign_in_button).performClick();

        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError().toString());
        // No background task is queued, so no request left the screen.
        assertFalse(background.hasQueuedTasks());
        ((EditText) login.findViewById(R.id.email)).setText("");
        ((EditText) login.findViewById(R.id.password)).setText("x");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A missing email is flagged in the same way.
        assertNotNull(((EditText) login.findViewById(R.id.email)).getError());
        assertFalse(background.hasQueuedTasks());
    }

    @Test
    public void refusedSignInShowsThePopupAndStoresNothing() {
        LoginActivity login = signIn(StandInSite.USER_EMAIL, "wrong");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The popup must be shown and must not be a ProgressDialog, so the loading dialog is not
        // what remains on screen.
        assertFalse(dialog instanceof ProgressDialog);
        assertNull(Holder.loginCookies);
        assertFalse(prefs().contains("a"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void guestIsStoredAndLaterStartsSkipSignIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // The guest choice starts MainActivity at once, with no load to settle first.
        login.findViewById(R.id.bt_Guest).performClick();

        MainActivity main = (MainActivity) openNext(login);
        assertEquals(3, main.tabLayout.getTabCount());
        // A guest gets three tabs with ayar third, where a member has badi.
        assertEquals("ayar", main.tabLayout.getTabAt(2).getText());
        SplashActivity splash = open(SplashActivity.class, null);
        // A fresh splash goes straight to MainActivity, so the guest choice persists.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webSignInStoresThePageCookiesOnceThePageShowsBadi() throws Exception {
        shadowOf(signIn(StandInSite.USER_EMAIL, StandInSite.USER_PASSWORD)).getNextStartedActivity(); // the site's page would sign in
        String a = Holder.loginCookies.get("a");
        // A real session cookie from the sign-in above is placed in the WebView's CookieManager.
        // Holder and the prefs are then wiped, so only the web page path can store it again.
        CookieManager.getInstance().setCookie(site.baseUrl(), "a=" + a);
        CookieManager.getInstance().setCookie(site.baseUrl(), "sticky_id=s1");
        Holder.loginCookies = null;
        prefs().edit().clear().commit();
        LoginWebActivity web = open(LoginWebActivity.class, null);
        WebView webView = web.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(site.baseUrl() + "/giris", shadow.getLastLoadedUrl());
        // The object registered as HTMLOUT receives page HTML; the test feeds it pages fetched
        // with Jsoup.
        LoginWebActivity.MyJavaScriptInterface page = (LoginWebActivity.MyJavaScriptInterface) shadow.getJavascriptInterface("HTMLOUT");

        shadow.getWebViewClient().onPageFinished(webView, site.baseUrl() + "/giris");
        page.processHTML(Jsoup.connect(site.baseUrl() + "/giris").get().html());
        // While the finished page is the sign-in page itself, nothing is started.
        assertNull(shadowOf(web).getNextStartedActivity());
        shadow.getWebViewClient().onPageFinished(webView, site.baseUrl() + "/");
        // Once the home page, fetched with the session cookie, is handed over, the CookieManager
        // cookies are stored and MainActivity is started.
        page.processHTML(Jsoup.connect(site.baseUrl() + "/").cookie("a", a).get().html());

        assertEquals(a, prefs().getString("a", null));
        assertEquals("s1", Holder.loginCookies.get("sticky_id"));
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
