/*
 * Tests the goods detail screens. Each screen opens with an item from a list endpoint passed as
 * JSON in the "data" extra (or with only an id), waits for the server's detail answer to fill it,
 * and is checked for texts, banners, related goods and which screen a tap starts. The static
 * helpers data, tap, opened and permission are also used by BuyShareJobsTest. tap clears the
 * started-activity queue before clicking, so opened returns exactly what that click started. Tests
 * start logged out and log in only where a step needs it.
 */
package com.tk.daka0401;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.Detail2Activity;
import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.List2Activity;
import com.tk.daka0401.activity.MainActivity;
import com.tk.daka0401.activity.Reg2Activity;
import com.tk.daka0401.activity.SharekuActivity;
import com.tk.daka0401.activity.VideoActivity;
import com.tk.daka0401.activity.Web2Activity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The goods detail screens (Taobao, PDD, the other platforms), favourites, the seller row and the share library. */
@Config(qualifiers = "w411dp-h891dp")
public class DetailJobsTest extends JobTestBase {

    /**
     * Logged out, the commission line shows the server's "登录后" notice, which the tests wait for.
     */
    @Before
    public void loggedOut() {
        NetUtils.accesstoken2null();
    }

    /**
     * Serializes the item into the "data" extra the detail screens read.
     */
    static Intent data(JSONObject item) {
        return new Intent().putExtra("data", item.toString());
    }

    JSONObject goods(String path, int i) throws Exception {
        return post(path, "page", "1").getJSONArray("list").getJSONObject(i);
    }

    /** Taps view id of a after forgetting the screens started before. */
    static void tap(Activity a, int id) {
        // Without clearing, opened could return an earlier screen still queued.
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(id).performClick();
    }

    /** The screen started next (waiting for it), checked to be cls. */
    static Intent opened(Activity from, Class<?> cls) {
        // Waits with a time limit, because the start may follow a network answer; the Intent is
        // then taken off the queue and its class checked.
        idleTimedUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return it;
    }

    /** Answers the storage permission the screen asked for, as the user does in the system dialog. */
    static void permission(Activity a, boolean grant) {
        String p = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Checks that the screen asked for storage first. The shadow's granted state is then set
        // before the callback, so a check the activity makes there sees the answer.
        assertEquals(p, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) shadowOf(a).grantPermissions(p);
        else shadowOf(a).denyPermissions(p);
        // Delivers the answer under the last request's code, as the system would.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[]{p},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void taobaoDetailShowsServerInfoBannersRelatedGoodsVideoAndCopy() throws Exception {
        JSONObject item = goods("index/list2", 0);
        DetailTbActivity a = start(DetailTbActivity.class, data(item));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Waits for both the related-goods row and the server's notice replacing the commission
        // line.
        idleUntil(() -> rv.getAdapter().getItemCount() == 2 && text(a, R.id.zhuanTv).startsWith("登录后"));
        assertEquals(" 夏季纯棉短袖T恤女宽松百搭", text(a, R.id.title));
        // Whole prices print without decimals, such as "¥49" and "¥59".
        assertEquals("¥49", text(a, R.id.endprice));
        assertEquals("淘宝售价 ¥59", text(a, R.id.price));
        assertEquals("月销量 12800", text(a, R.id.volume));
        assertEquals("10元", text(a, R.id.coupon));
        assertEquals("分享赚¥9.80|下单返¥9.80|收藏商品", text(a, R.id.shareBtn) + "|" + text(a, R.id.buyBtn) + "|" + text(a, R.id.favorite2Btn));
        // logged out, the server's notice replaces the commission line and fills its dialog
        assertEquals("登录后下单预估返¥9.80", text(a, R.id.zhuanTv));
        // Tapping the box opens a dialog whose title comes from the server's notice.
        a.findViewById(R.id.zhuan_box).performClick();
        assertEquals("返利说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ViewPager banners = a.findViewById(R.id.banners);
        LinearLayout dots = a.findViewById(R.id.indicators);
        assertEquals(2, banners.getAdapter().getCount());
        // The selected indicator dot follows the pager's current page.
        assertTrue(dots.getChildAt(0).isSelected());
        banners.setCurrentItem(1);
        assertTrue(dots.getChildAt(1).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());

        tap(a, R.id.video);
        assertTrue(opened(a, VideoActivity.class).getStringExtra("video").endsWith("/video/610000000001.mp4"));
        a.findViewById(R.id.desc_cp).performClick();
        assertEquals(item.getString("guide_article"), clip(a));
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // the related goods: same category, the item itself left out; the next page is empty and ends paging
        View related = row(rv, 1);
        assertEquals("高腰阔腿牛仔裤女显瘦", ((TextView) related.findViewById(R.id.title)).getText().toString().trim());
        // Scrolling to the end asks for the next page; it comes back empty, so the count stays at
        // 2.
        scrollToEnd(rv);
        idleUntil(() -> true);
        assertEquals(2, rv.getAdapter().getItemCount());
        shadowOf(a).clearNextStartedActivities();
        related.performClick();
        DetailTbActivity next = start(DetailTbActivity.class, opened(a, DetailTbActivity.class));
        idleUntil(() -> text(next, R.id.zhuanTv).startsWith("登录后"));
        assertEquals("¥69", text(next, R.id.endprice));
        assertEquals("登录后下单预估返¥12.42", text(next, R.id.zhuanTv));
    }

    @Test
    public void detailKeepsTheListItemWhenTheServerLacksIt() throws Exception {
        // Uses an id the server lacks, with price, endprice and expect all at 3900, no coupon, no
        // video, a note, guide_article set to the string "null", and no seller; the screen must
        // keep these list values.
        JSONObject item = goods("index/list2", 0).put("tb_id", "610000099999").put("price", 3900)
                .put("endprice", 3900).put("expect", 3900).put("coupon_value", 0).put("video_url", "")
                .put("note", "限时抢购").put("guide_article", "null").put("seller", "");
        DetailTbActivity a = start(DetailTbActivity.class, data(item));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("商品不存在或已下架", ShadowToast.getTextOfLatestToast());
        assertEquals(" 夏季纯棉短袖T恤女宽松百搭", text(a, R.id.title));
        // With a note set, the volume line shows it instead of monthly sales.
        assertEquals("限时抢购", text(a, R.id.volume));
        // a commission as large as the price is shown as unknown
        assertEquals("该商品佣金比例为xx%（预估为xx元）", text(a, R.id.zhuanTv));
        // The description shows desc_txt, not the "null" guide_article.
        assertEquals(item.getString("desc_txt"), text(a, R.id.desc_tv));
        // Views with nothing to show are hidden: the price equal to endprice, the zero coupon, the
        // empty video and the empty seller.
        for (int id : new int[]{R.id.price, R.id.couponView, R.id.video, R.id.seller_box})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        a.findViewById(R.id.zhuan_box).performClick();
        // No server notice came, so the dialog keeps its default title.
        assertEquals("说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        idleUntil(() -> true);
        // Only one row remains, since an unknown item has no related goods.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void pddDetailShowsRelatedGoodsAndTheShopsList() throws Exception {
        JSONObject item = goods("pdd/list", 1);
        DetailPddActivity a = start(DetailPddActivity.class, data(item));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        idleUntil(() -> rv.getAdapter().getItemCount() == 2 && text(a, R.id.zhuanTv).startsWith("登录后"));
        assertEquals(" 辣条大礼包童年零食", text(a, R.id.title));
        assertEquals("拼多多售价 ¥15.9", text(a, R.id.price));
        assertEquals("登录后下单预估返¥3.61", text(a, R.id.zhuanTv));
        assertEquals(2, ((ViewPager) a.findViewById(R.id.banners)).getAdapter().getCount());
        View related = row(rv, 1);
        assertEquals("现烤鸡蛋糕早餐整箱2斤", ((TextView) related.findViewById(R.id.title)).getText().toString().trim());
        shadowOf(a).clearNextStartedActivities();
        related.performClick();
        assertEquals("320000000001", new JSONObject(opened(a, DetailPddActivity.class).getStringExtra("data")).getString("tb_id"));

        tap(a, R.id.seller_box);
        List2Activity shop = start(List2Activity.class, opened(a, List2Activity.class));
        RecyclerView list = shop.findViewById(R.id.recyclerView);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        assertEquals("拼好货食品店", text(shop, R.id.titleTv));
        String shown = texts(shop.getWindow().getDecorView());
        // The shown texts double as the failure message; the shop list must hold that shop's goods
        // and none from another shop.
        assertTrue(shown, shown.contains("辣条大礼包童年零食") && shown.contains("现烤鸡蛋糕早餐整箱2斤") && !shown.contains("衣橱"));
    }

    @Test
    public void otherPlatformsDetailsUseTheirEndpointAndDescriptionPage() throws Exception {
        // Each case gives the endpoint, the price line, the start of the volume line and the
        // description page the WebView must load.
        String[][] cases = {
                {"jd/list", "京东售价 ¥249", "评论数 52000", "/index/sh/jddetail?sku=100012345601"},
                {"wph/list", "唯品会售价 ¥399", "品牌特卖", "/index/sh/wphdetail?sku=690000000001"},
                {"sn/list", "苏宁售价 ¥2599", "月销量 ", "/index/sh/sndetail?sku=000000012345"}};
        for (String[] c : cases) {
            JSONObject item = goods(c[0], 0);
            DetailActivity a = start(DetailActivity.class, data(item));
            idleUntil(() -> text(a, R.id.zhuanTv).startsWith("登录后"));
            assertEquals(" " + item.getString("title"), text(a, R.id.title));
            assertEquals(c[1], text(a, R.id.price));
            assertTrue(text(a, R.id.volume), text(a, R.id.volume).startsWith(c[2]));
            String page = shadowOf((WebView) a.findViewById(R.id.contentWebView)).getLastLoadedUrl();
            assertTrue(page, page.endsWith(c[3]));
        }
        // a Taobao activity item (short id) from a tbk link opens here, on goodsinfo and its activity page
        WebActivity web = start(WebActivity.class);
        WebView wv = web.findViewById(R.id.webView);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tbk://item/tb_id=90001");
        DetailActivity act = start(DetailActivity.class, opened(web, DetailActivity.class));
        idleUntil(() -> !text(act, R.id.title).isEmpty());
        assertEquals(" 新人专享一分购活动", text(act, R.id.title));
        assertEquals("淘宝售价 ¥9.9", text(act, R.id.price));
        assertTrue(shadowOf((WebView) act.findViewById(R.id.contentWebView)).getLastLoadedUrl().endsWith("/index/sh/activity?id=90001"));
    }

    @Test
    public void sellerRowOpensTheShopPageOrTheShopsGoods() throws Exception {
        DetailTbActivity a = start(DetailTbActivity.class, data(goods("index/list2", 0)));
        idleUntil(() -> text(a, R.id.zhuanTv).startsWith("登录后"));
        assertEquals("棉语女装旗舰店", text(a, R.id.seller));
        tap(a, R.id.seller_box);
        // Logged out, the seller row starts the login screen for a result with request code 27800.
        assertEquals(27800, shadowOf(a).getNextStartedActivityForResult().requestCode);
        login("13800000001");
        tap(a, R.id.seller_box);
        Intent shop = opened(a, Web2Activity.class);
        assertEquals("棉语女装旗舰店", shop.getStringExtra("title"));
        assertTrue(shop.getStringExtra("url").endsWith("/shop/1001"));
        Web2Activity page = start(Web2Activity.class, shop);
        assertEquals(shop.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        DetailActivity jd = start(DetailActivity.class, data(goods("jd/list", 0)));
        assertEquals("同店商品", text(jd, R.id.to_shop_tv));
        tap(jd, R.id.seller_box);
        Intent list = opened(jd, List2Activity.class);
        // For the JD item the row opens List2Activity with the shop's id and isPdd 2.
        assertEquals("3001", list.getStringExtra("shop_id"));
        assertEquals(2, list.getIntExtra("isPdd", -1));
    }

    @Test
    public void favouriteAsksLoginReloadsOnReturnThenFollowsTheServer() throws Exception {
        JSONObject item = goods("index/list2", 0);
        DetailTbActivity a = start(DetailTbActivity.class, data(item));
        idleUntil(() -> text(a, R.id.zhuanTv).startsWith("登录后"));
        tap(a, R.id.favorite2Btn);
        Intent reg = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Reg2Activity.class.getName(), reg.getComponent().getClassName());
        // signed in there, with this item already among the favourites (added on another phone)
        String token = login("13800000001").getString("accesstoken");
        // Marks the item as a favourite directly on the server, so the screen can only learn it by
        // reloading after the result.
        post("index/favorite", "accesstoken", token, "tb_id", item.getString("tb_id"), "favorite", "1");
        // Returning RESULT_OK from the login screen makes the detail reload and pick up the
        // server's favourite state.
        shadowOf(a).receiveResult(reg, Activity.RESULT_OK, null);
        idleUntil(() -> a.findViewById(R.id.favorite2Btn).isSelected());
        assertEquals("已收藏", text(a, R.id.favorite2Btn));

        // A second tap removes the favourite, and the server's list becomes empty.
        a.findViewById(R.id.favorite2Btn).performClick();
        idleUntil(() -> !a.findViewById(R.id.favorite2Btn).isSelected());
        assertEquals("收藏商品", text(a, R.id.favorite2Btn));
        assertEquals(0, post("index/favoritelist", "accesstoken", token).getJSONArray("list").length());

        // opened from links (tbk://item/pdd_id=, jd_id=): the screens fill from the server alone
        DetailPddActivity pdd = start(DetailPddActivity.class, new Intent().putExtra("tb_id", "320000000001"));
        DetailActivity jd = start(DetailActivity.class, new Intent().putExtra("tb_id", "100012345601").putExtra("isPdd", 2));
        // One tap on each screen adds a favourite, so all three end up in the server's list.
        for (Activity d : new Activity[]{a, pdd, jd}) {
            idleUntil(() -> !text(d, R.id.title).isEmpty());
            d.findViewById(R.id.favorite2Btn).performClick();
            idleUntil(() -> d.findViewById(R.id.favorite2Btn).isSelected());
            assertEquals("已收藏", text(d, R.id.favorite2Btn));
        }
        assertEquals(3, post("index/favoritelist", "accesstoken", token).getJSONArray("list").length());
        // logged in, no notice comes: the line shows the commission worked out from the price
        assertEquals("该商品佣金比例为8.000%（预估为17.52元）", text(jd, R.id.zhuanTv));
    }

    @Test
    public void sharekuListsItsGoodsAndOpensThem() throws Exception {
        JSONArray goods = post("index/list2", "page", "1").getJSONArray("list");
        // A shareku info object holding a title and goods 0 and 3 from index/list2.
        JSONObject info = new JSONObject().put("title", "今日素材").put("list", new JSONArray().put(goods.get(0)).put(goods.get(3)));
        WebActivity web = start(WebActivity.class);
        WebView wv = web.findViewById(R.id.webView);
        // The info JSON goes into the URL as-is, after "info=".
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tbk://shareku/info=" + info);
        SharekuActivity ku = start(SharekuActivity.class, opened(web, SharekuActivity.class));
        assertEquals("今日素材", text(ku, R.id.title_tv));
        RecyclerView rv = ku.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Row 1 is goods 3: tapping the row opens DetailActivity with that item, and its video
        // button opens VideoActivity.
        row(rv, 1).performClick();
        JSONObject opened = new JSONObject(opened(ku, DetailActivity.class).getStringExtra("data"));
        assertEquals(goods.getJSONObject(3).getString("tb_id"), opened.getString("tb_id"));
        row(rv, 1).findViewById(R.id.video).performClick();
        assertTrue(opened(ku, VideoActivity.class).getStringExtra("video").endsWith("/video/610000000004.mp4"));

        // a link whose info is not JSON closes the screen
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tbk://shareku/info=oops");
        // An info part that is not JSON makes the screen finish at once.
        assertTrue(start(SharekuActivity.class, opened(web, SharekuActivity.class)).isFinishing());
    }

    /** The java.util.Timer threads running now. */
    private static java.util.Set<Thread> timers() {
        java.util.Set<Thread> out = new java.util.HashSet<>();
        // java.util.Timer names its threads with a "Timer-" prefix by default, which is what this
        // matches.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) out.add(t);
        return out;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bannerTimersStopWhenTheirScreensGo() throws Exception {
        // Stores the server config first, so every screen below starts with it in place.
        NetUtils.storeConfig(post("index/config"));
        Object[][] screens = {{DetailTbActivity.class, data(goods("index/list2", 0))},
                {DetailPddActivity.class, data(goods("pdd/list", 0))},
                {DetailActivity.class, data(goods("jd/list", 0)).putExtra("isPdd", 2)},
                {Detail2Activity.class, data(goods("index/recommendslist", 0))},
                {MainActivity.class, new Intent()}};
        for (Object[] s : screens) {
            // Takes a snapshot before building, so only the timers this screen started are
            // counted.
            java.util.Set<Thread> before = timers();
            org.robolectric.android.controller.ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity((Class<? extends Activity>) s[0], (Intent) s[1]).setup();
            java.util.Set<Thread> mine = timers();
            mine.removeAll(before);
            assertFalse(s[0] + " runs no timer", mine.isEmpty());
            screen.destroy();
            // After destroy, each timer thread this screen started must end; the wait allows for
            // threads that stop a little later.
            idleUntil(() -> mine.stream().noneMatch(Thread::isAlive));
        }
    }
}
