package com.tk.daka0401;

import android.content.Intent;
import android.webkit.WebView;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.SettingActivity;
import com.tk.daka0401.activity.ServiceActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.utils.JumpUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In-app links: each tbk:// form, web links, and the error form. */
public class LinksJobsTest extends JobTestBase {

    /** Follows link from a screen and answers "Screen extra=value ..." for the screen it starts. */
    private static String open(SettingActivity from, String link) {
        // getNextStartedActivity also removes the intent, so each call sees only what this link
        // started; null means the link started nothing.
        JumpUtils.jump(from, link);
        Intent it = shadowOf(from).getNextStartedActivity();
        if (it == null) return null;
        // The regex keeps only what follows the last dot, e.g. ".activity.DetailActivity" becomes
        // "DetailActivity", whether or not the name was shortened.
        StringBuilder sb = new StringBuilder(it.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // Keys are walked through a TreeSet so they come out alphabetically, e.g. "isPdd=2
        // tb_id=…", whatever the bundle's own order.
        if (it.getExtras() != null)
            for (String k : new java.util.TreeSet<>(it.getExtras().keySet()))
                sb.append(' ').append(k).append('=').append(it.getExtras().get(k));
        return sb.toString();
    }

    @Test
    public void eachLinkFormOpensItsScreen() throws Exception {
        SettingActivity from = start(SettingActivity.class);
        // Each row is a link and its expected summary. The two tb_id rows expect different detail
        // screens for different ids, platform keys map to isPdd values 2 to 4, and every non-tbk
        // scheme falls back to the web screen with the link as url.
        String[][] links = {
                {"tbk://login", "Reg2Activity"},
                {"tbk://shouyi", "Reg2Activity"},
                {"tbk://yaoqing", "Reg2Activity"},
                {"tbk://service", "ServiceActivity"},
                {"tbk://shareku/info={\"id\":7}", "SharekuActivity info={\"id\":7}"},
                {"tbk://item/tb_id=90001", "DetailActivity tb_id=90001"},
                {"tbk://item/tb_id=610000000001", "DetailTbActivity tb_id=610000000001"},
                {"tbk://item/pdd_id=320000000001", "DetailPddActivity tb_id=320000000001"},
                {"tbk://item/jd_id=100012345601", "DetailActivity isPdd=2 tb_id=100012345601"},
                {"tbk://item/wph_id=690000000001", "DetailActivity isPdd=3 tb_id=690000000001"},
                {"tbk://item/sn_id=000000012345", "DetailActivity isPdd=4 tb_id=000000012345"},
                {"tbk://item/info={\"tb_id\":\"1\"}", "DetailActivity data={\"tb_id\":\"1\"}"},
                {"tbk://list/keyword=连衣裙", "TbSearchListActivity keyword=连衣裙"},
                {"tbk://plist/keyword=零食", "List2Activity isPdd=1 keyword=零食"},
                {"tbk://jlist/keyword=键盘", "List2Activity isPdd=2 keyword=键盘"},
                {"tbk://list/classify=女装", "ListActivity classify=女装"},
                // Pairs without exactly one "=" and unknown keys are left out.
                {"tbk://list/activity=9k9&show_classify=1&show_sort=0&flag&a=b=c&x=y", "ListActivity activity=9k9 show_classify=1 show_sort=0"},
                {"https://shop.example/a?b=1", "WebActivity url=https://shop.example/a?b=1"},
                {"http://shop.example/p", "WebActivity url=http://shop.example/p"},
                {"weixin://dl/none", "WebActivity url=weixin://dl/none"},
        };
        // The link is used as the assertion message, so a failure names its row.
        for (String[] l : links) assertEquals(l[0], l[1], open(from, l[0]));

        // After this login the earnings and invite links reach their own screens instead of
        // registration.
        login("13700000001");
        assertEquals("EarningsActivity", open(from, "tbk://shouyi"));
        assertEquals("InviteActivity", open(from, "tbk://yaoqing"));

        // The error form only says its message.
        assertNull(open(from, "tbk://error/msg=活动已结束"));
        // The toast text is the msg value taken from the link.
        assertEquals("活动已结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinkOpensWebScreenWhoseTbkLinksOpenAppScreens() {
        SettingActivity from = start(SettingActivity.class);
        JumpUtils.jump(from, "https://shop.example/page");
        WebActivity web = follow(from, WebActivity.class);
        WebView wv = web.findViewById(R.id.webView);
        assertEquals("https://shop.example/page", shadowOf(wv).getLastLoadedUrl());
        // A tbk:// link in the page opens the app's screen, other links stay in the page.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tbk://service"));
        assertEquals(ServiceActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // False leaves an ordinary web link to be loaded by the WebView.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://shop.example/next"));
    }
}
