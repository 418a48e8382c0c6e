package com.ellatra.eksilite;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sitestub.StandInSite;

/** Starts the stand-in site for each test, points the app at it and resets the app's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    StandInSite site;
    HttpServer onePage;
    PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startSite() throws Exception {
        site = StandInSite.start(0);
        Holder.baseURL = site.baseUrl();
        Holder.loginCookies = null;
        Holder.gundemEntries = null;
        Holder.limonTema = true;
        Holder.mainActivity = null;
        Holder.isRefreshedRightNow = false;
        Holder.isRefreshedBefore = false;
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopSite() {
        site.stop();
        if (onePage != null) onePage.stop(0);
    }

    /** Points the app at a site that answers every request with this page's body. */
    void serveOnly(String body) throws IOException {
        byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        onePage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        onePage.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        onePage.start();
        Holder.baseURL = "http://127.0.0.1:" + onePage.getAddress().getPort();
    }

    /** A topic list whose only topic has one entry, so its link holds no count tag. */
    static final String ONE_TOPIC_LIST = "<div id=\"content-body\"><ul class=\"topic-list\">"
            + "<li><a href=\"/tek--1\">tek başlık</a><div class=\"detail\">can</div></li></ul></div>";

    /** Runs the background loads and what they post to the main thread, until nothing is left. */
    void settle() {
        do {
            shadowOf(getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The screen that the activity asked to open next, opened as Android would. */
    Activity openNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    LoginActivity signIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        settle();
        return login;
    }

    MainActivity openMainSignedIn() {
        signIn(StandInSite.USER_EMAIL, StandInSite.USER_PASSWORD);
        return open(MainActivity.class, null);
    }

    /** The pull-to-refresh gesture's outcome: the layout calls its listener. */
    void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    /** Text of a list row as the adapter shows it. */
    String row(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    void tapRow(ListView list, int position) {
        list.performItemClick(null, position, position);
    }
}
