/*
 * Covers the account screens built on lists and sharing: fans, the invite poster, favourites (both
 * the screen and the main-screen tab), visit history, customer service and about. user() logs in,
 * keeps the access token for the direct server calls that seed favourites and visits, and stores
 * the server's config. Screens therefore read the same settings the app would have fetched. Lists
 * are checked by opening rows and reading the goods id handed to the started screen. Paging is
 * checked with twiceAtEnd, which expects two stops at the end to load page 2 only once.
 */
package com.tk.daka0401;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tbk.taoquan.R;
import com.tk.daka0401.activity.AboutActivity;
import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.FansActivity;
import com.tk.daka0401.activity.FavoriteActivity;
import com.tk.daka0401.activity.InviteActivity;
import com.tk.daka0401.activity.MainActivity;
import com.tk.daka0401.activity.ServiceActivity;
import com.tk.daka0401.activity.VisitActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.fragment.FavoriteFragment;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fans and invite, favourites and visits, service and about. */
public class ListsJobsTest extends JobTestBase {
    /**
     * Token of the latest user() call; seeding requests pass it so the data belongs to the account
     * the screens show.
     */
    private String token;

    private JSONObject user(String mobile) throws Exception {
        JSONObject me = login(mobile);
        token = me.getString("accesstoken");
        // Stores the server's config locally; the service test later reads service_wx_mp from the
        // "config" preferences it fills.
        NetUtils.storeConfig(post("index/config"));
        return me;
    }

    /** The screen a tap on row pos opens, and the goods it is handed. */
    private static String opens(android.app.Activity a, RecyclerView list, int pos, Class<?> cls) throws Exception {
        // The opened screen receives the goods as a JSON string in the "data" extra; its tb_id
        // shows which row was opened.
        row(list, pos).performClick();
        return new JSONObject(started(a, cls).getStringExtra("data")).getString("tb_id");
    }

    /** The user allows the storage permission the screen asked for. */
    private static void grantStorage(android.app.Activity a) {
        // Checks that the screen asked for storage, grants it in the shadow, then delivers the
        // result by hand as a user's "allow" would. Saving or sharing then continues from
        // onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void fansListPagesAndHelp() throws Exception {
        // Twelve fans register with the user's invite code, their mobiles zero-padded from i, e.g.
        // i=7 gives 13700000007. A thirteenth registers with the first fan's code, and the list
        // must still count only twelve.
        JSONObject me = user("13700000000");
        String firstFan = null;
        for (int i = 1; i <= 12; i++) {
            String m = "137000000" + (i < 10 ? "0" : "") + i;
            post("user/sendauthcode", "mobile", m, "reason", "0");
            JSONObject fan = post("user/register", "mobile", m, "pwd", "secret1", "code", server.smsCode(0, m),
                    "invite", me.getString("invitecode"));
            if (i == 1) firstFan = fan.getString("invitecode");
        }
        post("user/sendauthcode", "mobile", "13700000099", "reason", "0");
        post("user/register", "mobile", "13700000099", "pwd", "secret1", "code", server.smsCode(0, "13700000099"),
                "invite", firstFan);
        FansActivity fans = start(FansActivity.class);
        RecyclerView list = fans.findViewById(R.id.recyclerView);
        rows(list, 10);
        // Rows are newest first with masked mobiles: row 0 is the twelfth fan and row 11 the
        // first.
        assertTrue(texts(row(list, 0)).startsWith("用户0012\n137****0012\n"));
        // two stops at the end before page 2 arrives load it once, told as inserted
        assertEquals("[+10,2]", twiceAtEnd(list, 12).toString());
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 11)).startsWith("用户0001\n137****0001\n"));
        // Help opens the rules page in the web screen.
        fans.findViewById(R.id.help_btn).performClick();
        assertEquals("规则说明", started(fans, WebActivity.class).getStringExtra("title"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void invitePosterQrSavedAndLinkShared() throws Exception {
        JSONObject me = user("13700000001");
        InviteActivity invite = start(InviteActivity.class);
        // Reads the QR image's pixels and decodes them with ZXing, so the check is on the encoded
        // text, which must equal invite_url, rather than on the picture.
        Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.qr_code_view)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        assertEquals(me.getString("invite_url"), read);
        assertEquals("邀请码：" + me.getString("invitecode"),
                ((TextView) invite.findViewById(R.id.invite_code_view)).getText().toString());

        // Sharing the link sends plain text: the invite title, a space, then the URL.
        invite.findViewById(R.id.share_link).performClick();
        Intent text = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(me.getString("invite_title") + " " + me.getString("invite_url"), text.getStringExtra(Intent.EXTRA_TEXT));

        ImageView poster = invite.findViewById(R.id.image_view);
        // Waits for the poster to be drawn. Sharing it then asks for storage, writes
        // tbk_invite.png and opens a chooser.
        idleTimedUntil(() -> poster.getDrawable() != null);
        invite.findViewById(R.id.share_pic).performClick();
        grantStorage(invite);
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(new File(Utils.filePath(), "tbk_invite.png").length() > 0);

        invite.findViewById(R.id.help_btn).performClick();
        assertEquals("规则说明", started(invite, WebActivity.class).getStringExtra("title"));
    }

    /** The ids of the home list's first two pages. */
    private java.util.List<String> firstTwentyGoods() throws Exception {
        // Collects the ids from pages 1 and 2 of the home list, used to push favourites and visits
        // past one page.
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int p = 1; p <= 2; p++) {
            org.json.JSONArray goods = post("index/homelist", "page", "" + p).getJSONArray("list");
            for (int i = 0; i < goods.length(); i++) ids.add(goods.getJSONObject(i).getString("tb_id"));
        }
        return ids;
    }

    @Test
    public void favoritesOpenTheirDetailScreens() throws Exception {
        user("13700000002");
        // Favourites are seeded through the server; the list shows the last added first, so row 0
        // is the third id.
        for (String id : new String[]{"610000000003", "320000000001", "100012345601"})
            post("index/favorite", "accesstoken", token, "tb_id", id, "favorite", "1");
        FavoriteActivity fav = start(FavoriteActivity.class);
        RecyclerView list = fav.findViewById(R.id.recyclerView);
        rows(list, 3);
        assertEquals("100012345601", opens(fav, list, 0, DetailActivity.class));
        assertEquals("320000000001", opens(fav, list, 1, DetailPddActivity.class));
        assertEquals("610000000003", opens(fav, list, 2, DetailTbActivity.class));

        // The main screen's favourites tab lives in a FavoriteFragment, found among the attached
        // fragments. The wait needs both the tab selected and the three rows loaded.
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_xuanpin_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View xuanpin = null;
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof FavoriteFragment) xuanpin = f.getView();
        RecyclerView tab = xuanpin.findViewById(R.id.recyclerView);
        idleUntil(() -> main.findViewById(R.id.tab_xuanpin_btn).isSelected() && tab.getAdapter().getItemCount() == 3);
        assertEquals("320000000001", opens(main, tab, 1, DetailPddActivity.class));
        // Tapping a row's select box marks that row selected.
        row(tab, 0).findViewById(R.id.item_select).performClick();
        assertTrue(row(tab, 0).findViewById(R.id.item_select).isSelected());

        // more than a page: two stops at the end before page 2 arrives load it once, told as inserted
        for (String id : firstTwentyGoods())
            post("index/favorite", "accesstoken", token, "tb_id", id, "favorite", "1");
        // Page 2's size is asked of the server rather than fixed, since some of the twenty may
        // already be saved.
        int more = post("index/favoritelist", "accesstoken", token, "page", "2").getJSONArray("list").length();
        RecyclerView all = start(FavoriteActivity.class).findViewById(R.id.recyclerView);
        rows(all, 10);
        assertEquals("[+10," + more + "]", twiceAtEnd(all, 10 + more).toString());
        assertEquals(10 + more, all.getAdapter().getItemCount());
    }

    @Test
    public void visitsListedOpenedAndCleared() throws Exception {
        user("13700000003");
        // Each goodsinfo call made with the token records a visit, and the list shows the latest
        // first.
        for (String id : new String[]{"610000000001", "320000000002", "690000000001"})
            post("index/goodsinfo", "accesstoken", token, "tb_id", id);
        VisitActivity visits = start(VisitActivity.class);
        RecyclerView list = visits.findViewById(R.id.recyclerView);
        rows(list, 3);
        assertEquals("690000000001", opens(visits, list, 0, DetailActivity.class));
        assertEquals("610000000001", opens(visits, list, 2, DetailTbActivity.class));
        // Clearing empties the list and shows the blank view. A freshly started screen is blank
        // too, so the history is gone, not just hidden.
        visits.findViewById(R.id.clearall_btn).performClick();
        rows(list, 0);
        assertEquals(View.VISIBLE, visits.findViewById(R.id.blankView).getVisibility());
        View blank = start(VisitActivity.class).findViewById(R.id.blankView);
        idleUntil(() -> blank.getVisibility() == View.VISIBLE);

        // 20 visits: two stops at the end before page 2 arrives load it once, told as inserted
        for (String id : firstTwentyGoods())
            post("index/goodsinfo", "accesstoken", token, "tb_id", id);
        RecyclerView more = start(VisitActivity.class).findViewById(R.id.recyclerView);
        rows(more, 10);
        // Twenty visits page as ten plus ten.
        assertEquals("[+10,10]", twiceAtEnd(more, 20).toString());
    }

    @Test
    public void serviceQrSavedAndIdCopied() throws Exception {
        user("13700000004");
        ServiceActivity service = start(ServiceActivity.class);
        assertEquals("专属客服微信：shengqian_kefu", ((TextView) service.findViewById(R.id.weixin_tv)).getText().toString());
        // The copy button puts the id shown in the label onto the clipboard.
        service.findViewById(R.id.copy_btn).performClick();
        ClipboardManager cm = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("shengqian_kefu", cm.getPrimaryClip().getItemAt(0).getText().toString());

        service.findViewById(R.id.save_btn).performClick();
        // Reset so the wait sees only the toast from the save.
        ShadowToast.reset();
        grantStorage(service);
        idleTimedUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        String url = service.getSharedPreferences("config", 0).getString("service_wx_mp", "");
        // The saved file is named "QR" plus the hashCode of the service_wx_mp URL, and scanned()
        // must report that file's Uri.
        File qr = new File(Utils.filePath(), "QR" + url.hashCode() + ".png");
        assertTrue(qr.length() > 0);
        assertEquals(android.net.Uri.fromFile(qr), scanned(service));
    }

    @Test
    public void aboutShowsVersionAndChecksForUpdate() throws Exception {
        // The version label shows 1.0.0; with no update configured the last-version label reads
        // 暂无更新, and tapping it only toasts that.
        AboutActivity about = start(AboutActivity.class);
        TextView last = about.findViewById(R.id.lastversionTv);
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.versionTv)).getText().toString());
        idleUntil(() -> last.getText().toString().equals("暂无更新"));
        last.performClick();
        assertEquals("暂无更新", ShadowToast.getTextOfLatestToast());

        // With version 1.0.1 configured at level 0, the label shows that version, and tapping it
        // opens a dialog carrying the update's description.
        server.setConfig("update", "{\"version\":\"1.0.1\",\"level\":0,\"link\":\"http://127.0.0.1/app.apk\",\"desc\":\"修复问题\"}");
        AboutActivity again = start(AboutActivity.class);
        TextView last2 = again.findViewById(R.id.lastversionTv);
        idleUntil(() -> last2.getText().toString().equals("1.0.1"));
        last2.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
    }
}
