/*
 * Tests buying and sharing from the detail screens against the local server. Each test fetches
 * real list items with goods(), opens a detail screen with one through DetailJobsTest.data, taps
 * buy or share, and checks the Intent started. That is usually WebActivity, with a link ending in
 * the item's path and the user's uid. Tests begin logged out; login() and the tap, opened and
 * permission helpers borrowed from DetailJobsTest take them through login, authorization and the
 * storage permission in the order the screens ask.
 */
package com.tk.daka0401;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tbk.taoquan.R;
import com.tk.daka0401.activity.Detail2Activity;
import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.OrdersActivity;
import com.tk.daka0401.activity.Reg2Activity;
import com.tk.daka0401.activity.ShareActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import static com.tk.daka0401.DetailJobsTest.data;
import static com.tk.daka0401.DetailJobsTest.opened;
import static com.tk.daka0401.DetailJobsTest.permission;
import static com.tk.daka0401.DetailJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying (下单) and sharing (分享) from the detail screens, the share screen, and buying again from an order. */
@Config(qualifiers = "w411dp-h891dp")
public class BuyShareJobsTest extends JobTestBase {

    /**
     * Every test starts without a stored token, so the first buy or share goes to Reg2Activity.
     */
    @Before
    public void loggedOut() {
        NetUtils.accesstoken2null();
    }

    /**
     * Item i from the first page of a list endpoint, in the form the app's lists receive it.
     */
    JSONObject goods(String path, int i) throws Exception {
        return post(path, "page", "1").getJSONArray("list").getJSONObject(i);
    }

    /** Opens a page as the web screen would (a GET on the stand-in server). */
    static void browse(String url) throws Exception {
        // Reads the whole response so the server finishes handling the request; the content is
        // dropped.
        try (InputStream in = new URL(url).openStream()) {
            while (in.read() >= 0) ;
        }
    }

    /** Buys on the screen and answers the link it opened in WebActivity. */
    static String buy(Activity a) {
        // tap forgets earlier started screens, so opened returns the one this tap started.
        tap(a, R.id.buyBtn);
        return opened(a, WebActivity.class).getStringExtra("url");
    }

    @Test
    public void buyAsksLoginAndTaobaoAuthorizationThenOpensEachPlatformsLink() throws Exception {
        DetailTbActivity tb = start(DetailTbActivity.class, data(goods("index/list2", 0)));
        tap(tb, R.id.buyBtn);
        // Logged out, buying starts Reg2Activity for a result rather than with a plain start.
        assertEquals(Reg2Activity.class.getName(), shadowOf(tb).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Every link ends with the user's uid as the u query parameter.
        String u = "?u=" + login("13800000001").getString("uid");

        tap(tb, R.id.buyBtn);
        idleUntil(() -> latestDialog() != null);
        Dialog auth = latestDialog();
        assertEquals("淘宝授权", ((TextView) auth.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("去授权", ((TextView) auth.findViewById(R.id.dialog_negative)).getText().toString());
        // The dialog's negative button is the authorize action: it closes the dialog and opens the
        // authorization page.
        auth.findViewById(R.id.dialog_negative).performClick();
        assertFalse(auth.isShowing());
        Intent page = opened(tb, WebActivity.class);
        assertEquals("淘宝网", page.getStringExtra("title"));
        // Fetching that page records the authorization on the server, so the next buy opens the
        // item's link directly.
        browse(page.getStringExtra("url"));
        assertTrue(buy(tb).endsWith("/go/index/610000000001" + u));

        // PDD and wph links carry wx=1 after the uid, and subsidy items carry tlj=1, as the
        // endsWith checks require.
        assertTrue(buy(start(DetailPddActivity.class, data(goods("pdd/list", 1)))).endsWith("/go/pdd/320000000002" + u + "&wx=1"));
        DetailActivity jd = start(DetailActivity.class, data(goods("jd/list", 0)));
        tap(jd, R.id.buyBtn);
        Intent jdPage = opened(jd, WebActivity.class);
        assertEquals("京东商城", jdPage.getStringExtra("title"));
        assertTrue(jdPage.getStringExtra("url").endsWith("/go/jd/100012345601" + u));
        assertTrue(buy(start(DetailActivity.class, data(goods("wph/list", 0)))).endsWith("/go/wph/690000000001" + u + "&wx=1"));
        Detail2Activity tlj = start(Detail2Activity.class, data(goods("index/recommendslist", 0)));
        // Detail2Activity shows the item's subsidy; for this item that is ¥3.00.
        assertEquals("补贴：¥3.00", text(tlj, R.id.expect));
        assertTrue(buy(tlj).endsWith("/go/index/610000000001" + u + "&tlj=1"));

        // with the Taobao app and its trade SDK set up, the link goes through the SDK to the app's handler
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        taobao.applicationInfo = new ApplicationInfo();
        taobao.applicationInfo.packageName = taobao.packageName;
        shadowOf(tb.getPackageManager()).installPackage(taobao);
        // The SDK_INIT broadcast makes the app take the trade-SDK path once the Taobao package is
        // installed.
        LocalBroadcastManager.getInstance(tb).sendBroadcast(new Intent(MyApp.SDK_INIT));
        try {
            tap(tb, R.id.buyBtn);
            Intent viaSdk = opened(tb, WebActivity.class);
            // On the SDK path no title extra is passed, unlike the plain "淘宝网" page.
            assertNull(viaSdk.getStringExtra("title"));
            assertTrue(viaSdk.getStringExtra("url").endsWith("/go/index/610000000001" + u));
        } finally {
            // AlibcTradeSDK_OK is static, so it is reset even on failure to keep later tests on
            // the plain path.
            MyApp.AlibcTradeSDK_OK = false;
        }
    }

    @Test
    public void buyAndShareRefusalsOpenLoginOrTellWhy() throws Exception {
        Detail2Activity tlj = start(Detail2Activity.class, data(goods("index/list2", 1)));
        tap(tlj, R.id.buyBtn);
        opened(tlj, Reg2Activity.class);
        login("13800000001");
        tap(tlj, R.id.shareBtn);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Item 1 of index/list2 has no subsidy, so share refuses it with a toast instead of
        // opening a screen.
        assertEquals("该商品暂无补贴", ShadowToast.getTextOfLatestToast());

        JSONObject gone = goods("index/list2", 0).put("tb_id", "610000099999");
        DetailTbActivity tb = start(DetailTbActivity.class, data(gone));
        // The count includes the earlier subsidy toast, so 2 means the detail screen's own
        // not-found toast has arrived and the share toast will be the third.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        tap(tb, R.id.shareBtn);
        idleUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("商品不存在或已下架", ShadowToast.getTextOfLatestToast());

        // the server no longer knows the session: 1004 drops the stored token and opens the login screen
        DetailPddActivity pdd = start(DetailPddActivity.class, data(goods("pdd/list", 0)));
        // Restarting through startServer gives a server that knows no sessions, so the buy request
        // is answered as not logged in.
        server.stop();
        startServer();
        tap(pdd, R.id.buyBtn);
        idleUntil(() -> shadowOf(pdd).peekNextStartedActivityForResult() != null);
        assertEquals(Reg2Activity.class.getName(), shadowOf(pdd).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(NetUtils.accesstoken());
    }

    @Test
    public void shareAsksStorageThenMakesPosterAndSharesOrSavesChosenPictures() throws Exception {
        JSONObject user = login("13800000001");
        // Requesting the oauth page for this uid records the authorization, so share goes straight
        // to asking for storage.
        browse(System.getProperty("api.host") + "/oauth/taobao?u=" + user.getString("uid"));
        DetailTbActivity tb = start(DetailTbActivity.class, data(goods("index/list2", 1)));
        tap(tb, R.id.shareBtn);
        idleUntil(() -> shadowOf(tb).getLastRequestedPermission() != null);
        // Cleared so the check after the denial sees that no screen was started.
        shadowOf(tb).clearNextStartedActivities();
        permission(tb, false);
        assertEquals("图片素材需要访问您的存储卡", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tb).peekNextStartedActivity());
        // Kept so the wait below can tell that the second tap made a new request.
        Object asked = shadowOf(tb).getLastRequestedPermission();
        tb.findViewById(R.id.shareBtn).performClick();
        idleUntil(() -> shadowOf(tb).getLastRequestedPermission() != asked);
        permission(tb, true);
        // The Intent sent to ShareActivity is started for real so its screen can be checked.
        ShareActivity s = start(ShareActivity.class, opened(tb, ShareActivity.class));

        String link = System.getProperty("api.host") + "/s/610000000002?u=" + user.getString("uid");
        // The server's commission of 18% on the ¥69.00 price gives 12.42.
        assertEquals("该商品佣金比例为18.000%（预估为12.42元）", text(s, R.id.zhuanTv));
        String body = "高腰阔腿牛仔裤女显瘦\n【原价】¥89.00\n【券后价】¥69.00\n下单链接：" + link;
        assertEquals(body, text(s, R.id.shareContent));
        assertEquals(View.GONE, s.findViewById(R.id.tkl_selector).getVisibility());
        // ua_selector appends a separator and the APP lines to the share text.
        s.findViewById(R.id.ua_selector).performClick();
        assertTrue(text(s, R.id.shareContent).startsWith(body + "\n-----------------\n【APP下单再省】12.42元\n【APP下载地址】http"));
        s.findViewById(R.id.desc_cp).performClick();
        assertEquals(text(s, R.id.shareContent), clip(s));
        s.findViewById(R.id.comment_cp).performClick();
        // comment_cp copies a ￥…￥ code followed by the title.
        assertTrue(clip(s).matches("￥\\w+￥ 高腰阔腿牛仔裤女显瘦"));
        assertEquals("评论文案已复制", ShadowToast.getTextOfLatestToast());

        // the item's picture, the server's share picture, then the two banner pictures; the first becomes the poster
        RecyclerView pics = s.findViewById(R.id.recycler_view);
        assertEquals(4, pics.getAdapter().getItemCount());
        // The poster is built in the background and put in MyApp.mCache; its QR code must decode
        // to the share link.
        idleTimedUntil(() -> MyApp.mCache.get(ShareActivity.SHARE_PIC_PATH) != null);
        Bitmap poster = MyApp.mCache.get(ShareActivity.SHARE_PIC_PATH);
        int[] px = new int[poster.getWidth() * poster.getHeight()];
        poster.getPixels(px, 0, poster.getWidth(), 0, 0, poster.getWidth(), poster.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(poster.getWidth(), poster.getHeight(), px)))).getText());

        // Row 0, the poster, is already selected; selecting row 2 as well makes the send carry two
        // streams, with the poster first.
        row(pics, 2).performClick();
        assertTrue(row(pics, 2).findViewById(R.id.item_selector).isSelected());
        tap(s, R.id.share_pic);
        idleTimedUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(streams.get(0).getPath().endsWith(ShareActivity.SHARE_PIC_PATH));

        // saving asks for the storage permission again if it was taken back meanwhile
        shadowOf(s).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // copy_tkl saves the pictures. Since the permission was just revoked, it asks again and
        // saves only once the permission is granted.
        s.findViewById(R.id.copy_tkl).performClick();
        permission(s, true);
        idleTimedUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(Utils.filePath(), ShareActivity.SHARE_PIC_PATH).exists());
        // The scan request carries a file URI pointing into the same folder as the saved poster.
        assertEquals(Utils.filePath(), new File(scanned(s).getPath()).getParent()); // a file URI, which the scanner reads
        // nothing chosen: nothing to share
        row(pics, 0).performClick();
        row(pics, 2).performClick();
        tap(s, R.id.share_pic);
        idleTimedUntil(() -> "未选择分享图片".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareFromOtherPlatformsAndSubsidyCarriesTheirLinks() throws Exception {
        String u = "?u=" + login("13800000001").getString("uid");
        // Granting storage up front lets share open ShareActivity without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each case gives a list endpoint, the prefix of the comment text and the link path for
        // item 0.
        String[][] cases = {{"pdd/list", "【拼多多】下单地址：", "/s/320000000001"}, {"jd/list", "【京东】下单地址：", "/s/100012345601"}};
        for (String[] c : cases) {
            // PDD items open DetailPddActivity; the JD item opens DetailActivity.
            Class<? extends Activity> cls = c[0].startsWith("pdd") ? DetailPddActivity.class : DetailActivity.class;
            Activity d = start(cls, data(goods(c[0], 0)));
            tap(d, R.id.shareBtn);
            ShareActivity s = start(ShareActivity.class, opened(d, ShareActivity.class));
            assertTrue(text(s, R.id.comment).startsWith(c[1] + System.getProperty("api.host")));
            assertTrue(text(s, R.id.comment).endsWith(c[2] + u));
            assertEquals(4, ((RecyclerView) s.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        }
        Detail2Activity tlj = start(Detail2Activity.class, data(goods("index/recommendslist", 0)));
        tap(tlj, R.id.shareBtn);
        ShareActivity s = start(ShareActivity.class, opened(tlj, ShareActivity.class));
        assertTrue(text(s, R.id.comment).matches("￥\\w+￥ 夏季纯棉短袖T恤女宽松百搭"));
        // Subsidy shares drop the APP lines and carry three pictures instead of four.
        assertEquals(View.GONE, s.findViewById(R.id.ua_selector).getVisibility());
        assertEquals(3, ((RecyclerView) s.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void orderRowOpensItsPlatformsLinkAgain() throws Exception {
        JSONObject user = login("13800000001");
        // user/orderfind claims each order for this user, so the orders list shows all three.
        for (String no : new String[]{"2024060100002", "2024060100003", "2024060100004"})
            post("user/orderfind", "accesstoken", user.getString("accesstoken"), "order", no);
        OrdersActivity orders = start(OrdersActivity.class);
        RecyclerView rv = orders.findViewById(R.id.recyclerView);
        idleUntil(() -> rv.getAdapter().getItemCount() == 3);
        // the Taobao order opens its link before any Taobao authorization: only buying or sharing asks for it
        String u = "?u=" + user.getString("uid");
        String[] links = {"/go/index/610000000005" + u, "/go/pdd/320000000001" + u + "&wx=1", "/go/jd/100012345602" + u};
        for (int i = 0; i < 3; i++) {
            // Cleared before each row so opened returns the screen that row started.
            shadowOf(orders).clearNextStartedActivities();
            row(rv, i).performClick();
            assertTrue(opened(orders, WebActivity.class).getStringExtra("url").endsWith(links[i]));
        }
    }
}
