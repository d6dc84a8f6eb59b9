/*
 * Robolectric tests drive the main screen against the stub server kept by JobTestBase: each test
 * sets server config or logs in, launches through launchMain, then clicks views and checks the
 * activities started and the dialogs shown. launchMain sets the launch flag in the common
 * preferences and clears the ShadowDialog record, so awaitDialog only sees dialogs from the new
 * launch. shown finds the single visible fragment, tap clicks a dialog button and requires that
 * the dialog closed, and copyAndResume puts text on the clipboard and replays pause then resume.
 * Each test resets the dialog record before the action whose dialog it then waits for.
 */
package com.tk.daka0401;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.AboutActivity;
import com.tk.daka0401.activity.BindActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.DuihuanActivity;
import com.tk.daka0401.activity.MainActivity;
import com.tk.daka0401.activity.ModifyNickActivity;
import com.tk.daka0401.activity.OrderFindActivity;
import com.tk.daka0401.activity.Reg2Activity;
import com.tk.daka0401.activity.RegActivity;
import com.tk.daka0401.activity.SearchActivity;
import com.tk.daka0401.activity.SettingActivity;
import com.tk.daka0401.activity.TbSearchListActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.fragment.FavoriteFragment;
import com.tk.daka0401.fragment.MineFragment;
import com.tk.daka0401.utils.NetUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.tk.daka0401.LaunchJobsTest.click;
import static com.tk.daka0401.LaunchJobsTest.launch;
import static com.tk.daka0401.LaunchJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs, the server notice, the clipboard search, the settings and logging out. */
public class MainJobsTest extends JobTestBase {

    /**
     * Sets the launch flag before launching so the launch flow can be followed straight to
     * MainActivity; resetting ShadowDialog stops a dialog left by an earlier launch in the same
     * test from satisfying a later awaitDialog.
     */
    private static MainActivity launchMain() {
        prefs("common").edit().putBoolean("launch", true).apply();
        ShadowDialog.reset();
        return follow(launch(), MainActivity.class);
    }

    /**
     * Walks every fragment the activity's FragmentManager holds and returns the one that is not
     * hidden. A second visible fragment fails the assertion, which checks that tab switching hides
     * the old fragment rather than leaving two showing. Returns null when every fragment is
     * hidden.
     */
    private static Fragment shown(MainActivity main) {
        Fragment shown = null;
        for (Fragment f : main.getFragmentManager().getFragments())
            if (!f.isHidden()) {
                assertNull("one tab shows", shown);
                shown = f;
            }
        return shown;
    }

    @Test
    public void tabsFollowReviewStatusAndKeepTheirFragments() {
        // With review_status "0" the classify and jd tabs must be GONE; the second launch below
        // sets "1" and uses all tabs.
        server.setConfig("review_status", "0");
        MainActivity inReview = launchMain();
        assertEquals(View.GONE, inReview.findViewById(R.id.tab_classify_btn).getVisibility());
        assertEquals(View.GONE, inReview.findViewById(R.id.tab_jd_btn).getVisibility());

        server.setConfig("review_status", "1");
        MainActivity main = launchMain();
        // The fragment visible right after launch is the home tab, and its isPdd argument is 0;
        // the first two tabs must carry 1 and 2.
        Fragment home = shown(main);
        assertEquals(0, home.getArguments().getInt("isPdd"));
        int[] tabs = {R.id.tab_classify_btn, R.id.tab_jd_btn, R.id.tab_xuanpin_btn, R.id.tab_mine_btn};
        Fragment[] made = new Fragment[tabs.length];
        // Each click must select its tab and deselect home; the visible fragment is recorded for
        // the identity checks that follow.
        for (int i = 0; i < tabs.length; i++) {
            click(main.findViewById(tabs[i]));
            assertTrue(main.findViewById(tabs[i]).isSelected());
            assertFalse(main.findViewById(R.id.tab_home_btn).isSelected());
            made[i] = shown(main);
        }
        assertEquals(1, made[0].getArguments().getInt("isPdd"));
        assertEquals(2, made[1].getArguments().getInt("isPdd"));
        assertTrue(made[2] instanceof FavoriteFragment && made[3] instanceof MineFragment);
        // The second round uses assertSame, so returning to a tab must show the same instance
        // created the first time, not a new one.
        click(main.findViewById(R.id.tab_home_btn));
        assertSame(home, shown(main));
        for (int i = 0; i < tabs.length; i++) {
            click(main.findViewById(tabs[i]));
            assertSame(made[i], shown(main));
        }
        // Home plus the four tabs gives five, so the second round of clicks added no fragments.
        assertEquals(5, main.getFragmentManager().getFragments().size());
    }

    private static Dialog awaitDialog() {
        // The notice and clipboard dialogs appear only after background work finishes, so the
        // looper is run until the latest dialog exists and is showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a button inside the dialog and asserts the click also dismissed it, so every button
     * path is checked to close the dialog.
     */
    private static void tap(Dialog d, int id) {
        click(d.findViewById(id));
        assertFalse(d.isShowing());
    }

    @Test
    public void serverNoticeShowsOnceAndItsButtonsJump() {
        // Keys and values alternate, read two at a time below; Llink is an in-app list link
        // carrying a keyword, while Ropen and Rlink decide where the right button goes.
        String[] kv = {"Title", "新人福利", "SubTitle", "限时", "Message", "领取新人专享券", "Lbutton", "去看看",
                "Llink", "tbk://list/keyword=连衣裙", "Rbutton", "京东专区", "Ropen", "jd", "Rlink", "https://jd.example/act"};
        // Each pair becomes the config entry window_<key>, with the value wrapped in double
        // quotes.
        for (int i = 0; i < kv.length; i += 2) server.setConfig("window_" + kv[i], "\"" + kv[i + 1] + "\"");
        MainActivity main = launchMain();
        Dialog notice = awaitDialog();
        // The expected text lists the dialog's texts in view order, each ending in a newline:
        // title, the × close mark, subtitle, message, then the left and right button labels.
        assertEquals("新人福利\n×\n限时\n领取新人专享券\n去看看\n京东专区\n", texts(notice.getWindow().getDecorView()));
        // The positive button follows Llink: the part after keyword= reaches TbSearchListActivity
        // as the keyword extra.
        tap(notice, R.id.dialog_positive);
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(TbSearchListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("连衣裙", list.getStringExtra("keyword"));
        // Shown once: the next screen shows nothing.
        ShadowDialog.reset();
        start(AboutActivity.class);
        assertNull(ShadowDialog.getLatestDialog());

        // The next config load brings it again; its right button opens the JD page.
        MainActivity again = launchMain();
        // The negative button is the right one; following it must reach WebActivity with its
        // WebView loading the Rlink address.
        tap(awaitDialog(), R.id.dialog_negative);
        WebActivity web = follow(again, WebActivity.class);
        assertTrue(texts(web.getWindow().getDecorView()).contains("京东商城"));
        assertEquals("https://jd.example/act", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Copies word, brings the screen back to the front and answers the dialog it shows (null: none). */
    private static Dialog copyAndResume(ActivityController<?> c, String word) {
        ((ClipboardManager) c.get().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", word));
        ShadowDialog.reset();
        // Pausing and resuming is what makes the screen read the clipboard again.
        c.pause().resume();
        // A word of only ASCII letters and digits, the empty string included since the pattern
        // uses *, gets no dialog, so there is nothing to wait for and the latest dialog (expected
        // null) is returned at once; any other word waits for its dialog.
        if (word.matches("^[a-zA-Z0-9]*$")) return ShadowDialog.getLatestDialog();
        return awaitDialog();
    }

    @Test
    public void clipboardSearchAsksServerThenOffersLocalSearch() {
        // The clipboard check is driven on SettingActivity through an ActivityController, so pause
        // and resume can be replayed as often as needed.
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity screen = c.get();
        // Letters and digits only are not offered.
        assertNull(copyAndResume(c, "abc123"));

        // The stub server recognises this text: the dialog shows the product title taken from
        // inside it, accepting opens DetailTbActivity with the server's tb_id, and the clipboard
        // then reads empty.
        Dialog known = copyAndResume(c, "分享 夏季纯棉短袖T恤女宽松百搭 快来");
        assertTrue(texts(known.getWindow().getDecorView()).startsWith("发现商品\n×\n夏季纯棉短袖T恤女宽松百搭\n"));
        tap(known, R.id.dialog_positive);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailTbActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("610000000001", detail.getStringExtra("tb_id"));
        assertEquals("", clip(screen));

        // Each copied text is paired with the isPdd value the other-search button must pass,
        // chosen by the link's host: 2, 1, 3 and 4 for the four links, and 2 for text with no
        // link.
        String[][] links = {{"好物 https://item.jd.com/1.html", "2"}, {"拼单 https://mobile.yangkeduo.com/g.html", "1"},
                {"特卖 https://m.vip.com/p.html", "3"}, {"苏宁 https://m.suning.com/s.html", "4"}, {"随便 看看", "2"}};
        for (String[] l : links) {
            Dialog local = copyAndResume(c, l[0]);
            // Text the server does not recognise gets the local dialog, which repeats the copied
            // text between the heading lines and the two search buttons.
            assertEquals("商品搜索\n取消\n检测到复制内容\n" + l[0] + "\n淘宝搜索\n其他搜索\n", texts(local.getWindow().getDecorView()));
            tap(local, R.id.dialog_negative);
            Intent search = shadowOf(screen).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
            // The copied text is the assertion message, so a failure names the text whose isPdd
            // was wrong.
            assertEquals(l[0], Integer.parseInt(l[1]), search.getIntExtra("isPdd", 0));
            assertEquals(l[0], search.getStringExtra("word"));
        }
        // The positive button of the same dialog searches with the whole copied text as the
        // keyword on TbSearchListActivity.
        tap(copyAndResume(c, "淘宝 连衣裙 夏"), R.id.dialog_positive);
        Intent tb = shadowOf(screen).getNextStartedActivity();
        assertEquals(TbSearchListActivity.class.getName(), tb.getComponent().getClassName());
        assertEquals("淘宝 连衣裙 夏", tb.getStringExtra("keyword"));

        // 取消 clears the clipboard, so coming back offers nothing.
        tap(copyAndResume(c, "不要 这个"), R.id.dialog_neutral);
        assertEquals("", clip(screen));
        // With the clipboard cleared, a further resume must show no dialog and start no activity.
        ShadowDialog.reset();
        c.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void settingsEntriesAndLogout() throws Exception {
        // The user logs in before launch, so the settings entry on the mine tab opens
        // SettingActivity; the end of this test checks the logged-out path.
        login("13900000001");
        MainActivity main = launchMain();
        click(main.findViewById(R.id.tab_mine_btn));
        click(main.findViewById(R.id.setting));
        SettingActivity setting = follow(main, SettingActivity.class);
        // ids and screens are parallel arrays. Index 2, the password entry, must open RegActivity
        // with type 2 and the logged-in mobile.
        int[] ids = {R.id.nick_btn, R.id.mobile_btn, R.id.password_btn, R.id.orderfind_btn, R.id.duihuan_btn, R.id.about_btn};
        Class<?>[] screens = {ModifyNickActivity.class, BindActivity.class, RegActivity.class, OrderFindActivity.class,
                DuihuanActivity.class, AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(setting.findViewById(ids[i]));
            // peek leaves the intent queued, so follow below can still consume it.
            Intent next = shadowOf(setting).peekNextStartedActivity();
            if (i == 2) {
                assertEquals(2, next.getIntExtra("type", 0));
                assertEquals("13900000001", next.getStringExtra("mobile"));
            }
            // asSubclass turns Class<?> into the Activity type follow needs and throws
            // ClassCastException for an entry that is not an Activity.
            follow(setting, screens[i].asSubclass(android.app.Activity.class));
        }

        // Logout must finish both open screens, empty the user preferences, clear the access token
        // and start a fresh MainActivity whose mine tab shows the logged-out view.
        click(setting.findViewById(R.id.logout_btn));
        assertTrue(main.isFinishing() && setting.isFinishing());
        assertTrue(prefs("user").getAll().isEmpty());
        assertNull(NetUtils.accesstoken());
        MainActivity fresh = follow(setting, MainActivity.class);
        click(fresh.findViewById(R.id.tab_mine_btn));
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.unloginView).getVisibility());
        assertEquals(View.GONE, fresh.findViewById(R.id.loginView).getVisibility());
        // Logged out, the settings entry asks to log in.
        click(fresh.findViewById(R.id.setting));
        assertEquals(Reg2Activity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
    }
}
