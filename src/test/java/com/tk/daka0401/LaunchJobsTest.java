/*
 * Drives the launch screen with Robolectric against the test's API server through its first-run
 * and returning-user paths. It covers the agreement panel and its two links, agreeing (which
 * stores the flag, loads config and leads to the guide and then the main screen), the update
 * dialog at levels 1 and 2, and the config-failure dialog with retry and exit. launching() presets
 * the agreement flag and clears recorded dialogs, so each run starts at the config fetch. Tests
 * then read either the latest AlertDialog or the next started activity to see which way the screen
 * went. The "common" and "config" preferences carry state from one launch to the next within a
 * test, so the order of steps inside each test matters.
 */
package com.tk.daka0401;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.GuideActivity;
import com.tk.daka0401.activity.LoadingActivity;
import com.tk.daka0401.activity.MainActivity;
import com.tk.daka0401.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch: the agreement, the config with its update and failure dialogs, the guide. */
public class LaunchJobsTest extends JobTestBase {

    /**
     * Opens an app-wide private preferences file by name; these tests use "common" for the
     * agreement, launch and review flags and "config" for fetched settings.
     */
    static SharedPreferences prefs(String name) {
        return MyApp.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the launch screen as after an earlier 同意, and runs it until it starts a screen or shows a dialog. */
    static ActivityController<LoadingActivity> launching() {
        // With the agreement already stored the screen skips its panel and goes straight to
        // loading; apply() writes in the background but updates the in-memory value at once.
        prefs("common").edit().putBoolean("agreement", true).apply();
        // Clears dialogs left by an earlier launch in the same test, so the wait below cannot be
        // met by a stale one.
        ShadowAlertDialog.reset();
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity loading = c.get();
        // Waits for either outcome because an update or a failed fetch stops at a dialog instead
        // of starting a screen; peek leaves the intent queued for follow().
        idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return c;
    }

    /**
     * For tests that need only the activity, not the controller used for pause and resume.
     */
    static LoadingActivity launch() {
        return launching().get();
    }

    /** Clicks a view and runs what it posts (an AlertDialog's buttons answer through the looper). */
    static void click(View v) {
        // performClick on a dialog button only posts its handler; idling the main looper runs it,
        // so its effect can be asserted straight after.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks link i of the agreement text. Spans are sorted by start offset so that index 0 is
     * always the first link in the text and 1 the second, whatever order they were attached in.
     * The count and the linked text are both checked before the click.
     */
    private static void clickSpan(TextView tv, int i) {
        Spanned text = (Spanned) tv.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        assertEquals(i == 0 ? "《服务协议》" : "《隐私协议》",
                text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
        spans[i].onClick(tv);
    }

    @Test
    public void agreementPanelLinksAndRefusal() {
        // With no agreement flag stored, a fresh launch shows the panel.
        LoadingActivity loading = start(LoadingActivity.class);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.agreement).getVisibility());
        TextView content = loading.findViewById(R.id.content);
        assertTrue(texts(loading.getWindow().getDecorView()).contains("你可阅读《服务协议》和《隐私协议》"));
        // Each row pairs the expected web-screen title with the ending of the URL it loads;
        // matching only the ending keeps the check independent of the host.
        String[][] pages = {{"服务协议", "user_agreement.html"}, {"隐私协议", "privacy/e.html"}};
        for (int i = 0; i < 2; i++) {
            clickSpan(content, i);
            WebActivity web = follow(loading, WebActivity.class);
            assertTrue(texts(web.getWindow().getDecorView()).startsWith("返回\n" + pages[i][0]));
            WebView wv = web.findViewById(R.id.webView);
            assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith(pages[i][1]));
        }
        // Refusing finishes the screen, writes no flag and starts nothing, so the panel comes back
        // on the next launch.
        loading.findViewById(R.id.no).performClick();
        assertTrue(loading.isFinishing());
        assertFalse(prefs("common").contains("agreement"));
        assertNull(shadowOf(loading).getNextStartedActivity());
        // Declined: the next launch asks again.
        LoadingActivity again = start(LoadingActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.agreement).getVisibility());
    }

    @Test
    public void agreeLoadsConfigThenGuideOnceThenMain() {
        // Reset first, so the assertion after loading shows that agreeing reached MyApp's SDK flag
        // in this run.
        MyApp.AlibcTradeSDK_OK = false;
        LoadingActivity loading = start(LoadingActivity.class);
        loading.findViewById(R.id.yes).performClick();
        assertTrue(prefs("common").getBoolean("agreement", false));
        // Agreeing starts the config fetch. By the time the next screen is queued, the fetched
        // classifies and review status must already be stored.
        idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertTrue("SDK_INIT reached MyApp", MyApp.AlibcTradeSDK_OK);
        assertTrue(prefs("config").getString("classifies", "").contains("女装"));
        assertEquals(1, prefs("common").getInt("review_status", -1));
        // No "launch" flag exists yet, so the first agreed launch goes to the guide, not the main
        // screen.
        GuideActivity guide = follow(loading, GuideActivity.class);
        assertTrue(loading.isFinishing());

        ViewPager pager = guide.findViewById(R.id.banners);
        assertEquals(3, pager.getAdapter().getCount());
        // The first pictures do nothing when tapped.
        tapPage(pager, 0);
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertFalse(prefs("common").getBoolean("launch", false));
        tapPage(pager, 2);
        assertTrue(prefs("common").getBoolean("launch", false));
        follow(guide, MainActivity.class);
        assertTrue(guide.isFinishing());

        // The next launch asks nothing and goes to the main screen.
        LoadingActivity next = start(LoadingActivity.class);
        assertEquals(View.GONE, next.findViewById(R.id.agreement).getVisibility());
        idleUntil(() -> shadowOf(next).peekNextStartedActivity() != null);
        follow(next, MainActivity.class);
    }

    /**
     * Jumps to the page without animation and lets layout settle. It then picks the child whose
     * left edge lines up with the pager's scroll position, because the pager also keeps
     * neighbouring pages as children.
     */
    private static void tapPage(ViewPager pager, int page) {
        pager.setCurrentItem(page, false);
        idleUntil(() -> true);
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (v.getLeft() - pager.getScrollX() == 0) shown = v;
        }
        shown.performClick();
    }

    @Test
    public void updateLevelOneSkipsLevelTwoHoldsAndBrowserIsNeeded() {
        // The launch flag skips the guide, so passing the update dialog leads to the main screen.
        prefs("common").edit().putBoolean("launch", true).apply();
        // Level 1 is optional: the dialog offers 以后再说, and taking it simply continues.
        server.setConfig("update", "{\"level\":1,\"version\":\"2.0\",\"link\":\"https://dl.example/app.apk\",\"desc\":\"修复若干问题\"}");
        LoadingActivity loading = launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(d).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(d).getMessage().toString());
        assertEquals("以后再说", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(d.getButton(DialogInterface.BUTTON_NEGATIVE));
        follow(loading, MainActivity.class);

        // Level 1 with a browser: 立即更新 opens the link, coming back goes on.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dl.example/app.apk"));
        shadowOf(MyApp.context().getPackageManager()).addResolveInfoForIntent(view, browser);
        ActivityController<LoadingActivity> c = launching();
        LoadingActivity second = c.get();
        // 立即更新 starts a chooser wrapping the VIEW intent. Pausing and resuming, as when coming
        // back from the browser, makes the screen carry on to the main screen.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent chooser = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(view.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        c.pause().resume();
        follow(second, MainActivity.class);

        // Level 2: no 以后再说, no cancel, and 立即更新 without a browser says so and keeps the dialog.
        server.setConfig("update", "{\"level\":2,\"link\":\"https://dl.example/app2.apk\",\"desc\":\"必须更新\"}");
        c = launching();
        LoadingActivity third = c.get();
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
        click(forced.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("请下载浏览器", ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != forced && again.isShowing());
        assertEquals("版本更新", shadowOf(again).getTitle().toString());
        // For a forced update, coming back to the screen does not move on, and the fetched level
        // stays stored in "config".
        c.pause().resume();
        assertNull(shadowOf(third).getNextStartedActivity());
        assertEquals(2, prefs("config").getInt("level", 0));
    }

    @Test
    public void configFailureOffersRetryAndExit() {
        // With the server stopped the config fetch fails, and the failure dialog offers 重试 and 退出.
        server.stop();
        LoadingActivity loading = launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("初始化失败", shadowOf(d).getTitle().toString());
        assertEquals("退出", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // 重试 while the server is still down fails again.
        ShadowAlertDialog.reset();
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(loading).getNextStartedActivity());
        // The server is back: 重试 goes on.
        server = ApiServer.start(0);
        System.setProperty("api.host", "http://127.0.0.1:" + server.port());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        // The guide follows because this test never set the launch flag.
        follow(loading, GuideActivity.class);

        // A second failing launch: 退出 finishes the screen without starting anything.
        server.stop();
        LoadingActivity other = launch();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
