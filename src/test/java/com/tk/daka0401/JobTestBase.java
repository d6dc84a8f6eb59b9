/*
 * Base for the job tests: before each test it starts an ApiServer and puts its address in the
 * api.host property, and after each test it clears static state and stops the server. Answers from
 * the app's network work only land when Robolectric's main looper is idled, so idleUntil
 * alternates idling with short real sleeps until a condition holds. started and follow take the
 * next started intent from an activity's shadow and consume it, so launches must be checked in the
 * order they happened. The other helpers find rows, simulate drags and pulls, hold server answers,
 * and read texts, the clipboard and broadcasts.
 */
package com.tk.daka0401;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Each test gets a fresh stand-in server, and the app is pointed at it through api.host. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * Set anew in startServer for each test; login and withAnswersHeld use it.
     */
    protected ApiServer server;

    @Before
    public void startServer() {
        // start is given 0 and the real port is read back with port(), so no port number is fixed
        // in the tests.
        server = ApiServer.start(0);
        System.setProperty("api.host", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() throws Exception {
        NetUtils.accesstoken2null(); // the token cache is static: the next test starts logged out
        // The screens' banner and countdown timers keep ticking after the test: with their windows
        // closed, a late tick lays out nothing while the next test is being set up.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null) windows.removeView(root, true);
        }
        // so is FileProvider's cache of its roots, and each test has its own storage folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        System.clearProperty("api.host");
        server.stop();
    }

    /** Posts form fields to the stand-in server as the app would and answers its data. */
    public JSONObject post(String path, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.host") + "/api/" + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the body written below.
        c.setDoOutput(true);
        // Values are URL-encoded but keys are not, and kv needs an even length or kv[i + 1]
        // throws; post("index/homelist", "sort", "6", "page", "1") sends
        // device_id=test&sort=6&page=1.
        StringBuilder body = new StringBuilder("device_id=test");
        for (int i = 0; i < kv.length; i += 2)
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The \A delimiter makes Scanner return the whole stream as one token; an empty body makes
        // next() throw.
        JSONObject resp = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        // Any code other than 200 fails the test with the server's msg, and only the data object
        // is returned, so an answer without data throws.
        assertEquals(resp.optString("msg"), 200, resp.getInt("code"));
        return resp.getJSONObject("data");
    }

    /** Registers mobile with password "secret1" through an SMS code and stores the user as the app does. */
    public JSONObject login(String mobile, String... invite) throws Exception {
        // The code is sent with reason 0 and read back through server.smsCode(0, mobile), so both
        // reasons must match; the invite defaults to an empty string.
        post("user/sendauthcode", "mobile", mobile, "reason", "0");
        JSONObject user = post("user/register", "mobile", mobile, "pwd", "secret1",
                "code", server.smsCode(0, mobile), "invite", invite.length > 0 ? invite[0] : "");
        NetUtils.storeUserInfo(user);
        return user;
    }

    /** Runs the main looper until cond holds: ApiAsyncTask's answers arrive on it. */
    public static void idleUntil(BooleanSupplier cond) {
        // The deadline is 15 seconds of wall-clock time, because answers come from real server
        // threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs every task due now without moving the clock, so a condition that already
            // holds still costs one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The 10 ms sleep gives the network threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** As idleUntil, the clock moving on too: Volley's ImageLoader hands pictures over 100 ms late. */
    public static void idleTimedUntil(BooleanSupplier cond) {
        idleUntil(() -> {
            // Each poll moves the looper clock 20 ms, so an answer posted 100 ms late runs after
            // about five polls.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return cond.getAsBoolean();
        });
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible; a null intent leaves
        // Robolectric to build a default one.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, null);
    }

    /** The screen that from started last, checked to be cls, brought up. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so one launch can be taken
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /** The screen that from started last, checked to be cls, not brought up. */
    public static Intent started(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Scrolls list to its last row, then drags it slowly on past the end and lets go. */
    public static void scrollToEnd(RecyclerView list) {
        // The scroll puts the last row on screen, and the 50 ms idle lets that layout happen
        // before the drag.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        for (int i = 0; i <= 4; i++)
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 1000, i == 0 ? 0 : i == 4 ? 1 : 2, x, y - i * 30, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What list's adapter tells its list from now on: "+start,count" inserted, "~start,count" changed. */
    public static java.util.List<String> reports(RecyclerView list) {
        java.util.List<String> told = new java.util.ArrayList<>();
        // The observer is never removed and the returned list fills as callbacks arrive; removals
        // and moves are not recorded.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add("+" + start + "," + count);
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                told.add("~" + start + "," + count);
            }
        });
        return told;
    }

    /**
     * Stops list at its end twice while the stand-in server holds its answers, lets them in, waits
     * for n rows and a second more; answers what the adapter told the list meanwhile.
     */
    public java.util.List<String> twiceAtEnd(RecyclerView list, int n) throws InterruptedException {
        // The observer is registered before scrolling, so both loads are captured.
        java.util.List<String> told = reports(list);
        withAnswersHeld(() -> {
            // Both end stops happen while answers are held, so the second comes before the first
            // answer has arrived.
            scrollToEnd(list);
            scrollToEnd(list);
        });
        rows(list, n);
        // The extra second and final idle give any further answer time to arrive and be reported.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        return told;
    }

    /** Runs steps while the stand-in server holds back its answers; they come in afterwards. */
    public void withAnswersHeld(Runnable steps) {
        synchronized (server) { // the server answers under this lock
            // steps run on the test thread holding the server's monitor, so an idleUntil inside
            // steps that waits for an answer can only time out.
            steps.run();
        }
    }

    /** What the media scanner was last asked to index. */
    public static android.net.Uri scanned(Context c) {
        android.net.Uri last = null;
        for (Intent i : shadowOf((android.app.Application) c.getApplicationContext()).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) last = i.getData();
        return last;
    }

    /** The row at adapter position pos, scrolled into view. */
    public static View row(RecyclerView list, int pos) {
        // findViewHolderForAdapterPosition is trusted only when no layout or adapter update is
        // pending; otherwise the list is scrolled and laid out first.
        boolean settled = !list.isLayoutRequested() && !list.hasPendingAdapterUpdates();
        RecyclerView.ViewHolder h = settled ? list.findViewHolderForAdapterPosition(pos) : null;
        if (h == null) {
            list.scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            h = list.findViewHolderForAdapterPosition(pos);
        }
        // A position still without a holder after scrolling makes h.itemView throw, failing the
        // test.
        return h.itemView;
    }

    /** What a pull on the spinner ends in: it spins and its OnRefreshListener runs. */
    public static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout spinner) throws Exception {
        // The listener is private, so it is read by reflection; setRefreshing(true) comes first so
        // the spinner spins while the listener runs, as after a real pull.
        java.lang.reflect.Field f = spinner.getClass().getDeclaredField("mListener");
        f.setAccessible(true);
        spinner.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(spinner)).onRefresh();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until list holds n rows; answers n. */
    public static int rows(RecyclerView list, int n) {
        idleUntil(() -> list.getAdapter().getItemCount() == n);
        return n;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the clipboard holds. */
    public static String clip(Context c) {
        // An empty clipboard gives a null primary clip and the call throws.
        return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Puts a link, not text, on the clipboard, as a browser's "copy link" does. */
    public static void clipLink(Context c, String url) {
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newRawUri("link", android.net.Uri.parse(url)));
    }

    /** The texts a person sees in v, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden or gone view drops its whole subtree; empty TextViews add nothing, and each
        // text ends in a newline, so expected strings end with one.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
