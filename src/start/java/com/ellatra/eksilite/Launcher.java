/*
 * Walks the app's screens in one Robolectric test run. Each loop pass drains the background queue
 * and the main looper, then lays out, prints and draws the current activity, then builds whichever
 * activity it started. Every AsyncTask goes to one PausedExecutorService, so nothing runs in the
 * background until settle asks. The walk stops when no activity is started, after ten screens, or
 * at the sign-in screen when no start.as answer is given.
 */
package com.ellatra.eksilite;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sitestub.StandInSite;

/**
 * The start: Robolectric is the app's host on these machines. This starts the stand-in site from
 * stubs/, points Holder.baseURL at it, starts the launcher activity and then each activity that
 * the app starts, as Android would, printing every screen's visible text and saving its picture
 * under target/screens. With -Dstart.as=guest or -Dstart.as=user it answers the sign-in screen
 * with the guest button or with the stand-in's user, as a user would. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    /**
     * Holds each AsyncTask the app submits until settle calls runAll.
     */
    PausedExecutorService background = new PausedExecutorService();

    @Test
    public void run() throws Exception {
        StandInSite site = StandInSite.start(0);
        // Must be set before the first activity is built, so every load it starts reaches this
        // server.
        Holder.baseURL = site.baseUrl();
        // Installed before SplashActivity exists, so even its first load is queued here.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // An empty value means the sign-in screen gets no answer and the walk ends there.
        String startAs = System.getProperty("start.as", "");

        // setup() drives the activity through create, start and resume before it is shown.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Ten screens bound the walk, so activities that keep starting each other cannot loop
        // forever.
        for (int screen = 1; screen <= 10; screen++) {
            settle();
            show(activity, screen);
            // Consumes the started intent, so each start is followed once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only a sign-in screen that started nothing by itself is answered, and only once,
            // because startAs is cleared below.
            if (next == null && activity instanceof LoginActivity && !startAs.isEmpty()) {
                if (startAs.equals("user")) {
                    ((EditText) activity.findViewById(R.id.email)).setText(StandInSite.USER_EMAIL);
                    ((EditText) activity.findViewById(R.id.password)).setText(StandInSite.USER_PASSWORD);
                    activity.findViewById(R.id.email_sign_in_button).performClick();
                } else {
                    activity.findViewById(R.id.bt_Guest).performClick();
                }
                startAs = "";
                // Signing in may load from the site in the background, so the queue is drained
                // again before looking for the screen it opens.
                settle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) break;
            // Only explicit intents can be followed here, since the class is read from the
            // intent's component.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The same intent is passed on, so the new activity sees the extras it was started
            // with.
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        site.stop();
    }

    /** Runs the background loads and whatever they post, until nothing is left. */
    void settle() {
        do {
            // Each pass advances the clock by 100 ms, so messages posted with delays up to that
            // step run too. A load that posts a further load takes a second pass to finish.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (background.runAll() > 0);
    }

    /**
     * Measures and lays out the decor view at exactly the display size before printing and
     * drawing. Both printText's visible-rectangle test and the bitmap need laid-out bounds.
     */
    void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // With the configured w360dp-h640dp-xhdpi qualifiers, xhdpi is 2 px per dp, so the picture
        // comes out 720 by 1280 pixels.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("== " + activity.getClass().getSimpleName());
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screen number in front of the name keeps pictures of a repeated activity apart, as
        // in 2-LoginActivity.png.
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getAbsolutePath());
    }

    void printText(View view) {
        // A view that is not VISIBLE returns before the recursion below, so its whole subtree is
        // skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            TextView tv = (TextView) view;
            // An empty field prints its hint instead, so blank inputs still show what they ask
            // for.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
