/*
 * Robolectric tests of the mine tab against the stub server. openMine stores the server's
 * index/config through NetUtils, builds MainActivity with the controller kept in ctl, clicks the
 * mine tab and idles the main looper. opened clicks a view and reduces the activity it started to
 * a bare class name, so each entry is checked by name alone. Login and server-side changes happen
 * before openMine, and the controller from openMine is reused later to replay a return to the
 * screen.
 */
package com.tk.daka0401;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.MainActivity;
import com.tk.daka0401.activity.SupervipActivity;
import com.tk.daka0401.fragment.MineFragment;
import com.tk.daka0401.utils.CustomNetworkImageView;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 我的 tab: its header, what each entry opens, membership. */
public class MineJobsTest extends JobTestBase {

    /**
     * Kept from openMine so a test can replay stop, restart and resume on the same activity
     * instead of building a new one.
     */
    private ActivityController<MainActivity> ctl;

    private MainActivity openMine() throws Exception {
        // The config is stored before the activity is built, so it is already in place when the
        // screen is created.
        NetUtils.storeConfig(post("index/config"));
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = ctl.get();
        main.findViewById(R.id.tab_mine_btn).performClick();
        // Runs the tasks the tab click queued on the main looper so the tab is shown before any
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    private static String opened(Activity a, int id) {
        a.findViewById(id).performClick();
        android.content.Intent next = shadowOf(a).getNextStartedActivity();
        // Returns null when the click started nothing; otherwise everything up to the last dot is
        // removed, so both "com.tk.daka0401.activity.FansActivity" and ".activity.FansActivity"
        // become "FansActivity".
        return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void loggedOutEntriesOpenLogin() throws Exception {
        MainActivity main = openMine();
        assertEquals(View.VISIBLE, main.findViewById(R.id.unloginView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loginView).getVisibility());
        // Logged out, every listed entry leads to Reg2Activity; only the membership and service
        // entries open their own screens.
        for (int id : new int[]{R.id.loginBtn, R.id.setting, R.id.mine_withdraw, R.id.orders_box, R.id.fans_box,
                R.id.invite_box, R.id.favorite_btn, R.id.visit_btn, R.id.earningsBox_0})
            assertEquals("Reg2Activity", opened(main, id));
        assertEquals("SupervipActivity", opened(main, R.id.supervip_btn));
        assertEquals("ServiceActivity", opened(main, R.id.service_btn));
    }

    @Test
    public void loggedInHeaderRefreshes() throws Exception {
        JSONObject me = login("13800000001");
        // These server calls give the user a balance, a claimed order and a new nickname, all of
        // which the header must show.
        post("user/duihuan", "accesstoken", me.getString("accesstoken"), "code", "HB500");
        post("user/orderfind", "accesstoken", me.getString("accesstoken"), "order", "2024060100002");
        post("user/modifynick", "accesstoken", me.getString("accesstoken"), "nickname", "小明");
        MainActivity main = openMine();
        TextView balance = main.findViewById(R.id.balanceTv);
        // The header fills from a network refresh, so the test waits for the balance text before
        // reading the rest.
        idleUntil(() -> balance.getText().toString().equals("¥ 5"));
        String shown = texts(main.findViewById(R.id.loginView)) + texts(main.findViewById(R.id.overview));
        assertTrue(shown, shown.startsWith("小明\n邀请码：" + me.getString("invitecode")));
        assertTrue(shown, shown.contains("本月预估\n¥ 4.97\n今日预估\n¥ 4.97\n上月预估\n¥ 0"));
        CustomNetworkImageView avatar = main.findViewById(R.id.infoBox2).findViewById(R.id.avatarView);
        // the server's avatar (a bitmap, circled), not the default_avatar placeholder
        idleTimedUntil(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1);
        // Logged in but not yet a member, these entries lead to SupervipActivity instead of their
        // own screens.
        for (int id : new int[]{R.id.mine_withdraw, R.id.orders_box, R.id.earningsBox_1, R.id.my_fans_view})
            assertEquals("SupervipActivity", opened(main, id));
        assertEquals("FansActivity", opened(main, R.id.fans_box));
        assertEquals("InviteActivity", opened(main, R.id.invite_box));
        assertEquals("FavoriteActivity", opened(main, R.id.favorite_btn));
        assertEquals("VisitActivity", opened(main, R.id.visit_btn));
        assertEquals("SettingActivity", opened(main, R.id.setting));
        assertEquals("WebActivity", opened(main, R.id.faq_btn));
    }

    @Test
    public void joinMakesMemberThenWithdrawAsksForBinding() throws Exception {
        login("13800000004");
        MainActivity main = openMine();
        main.findViewById(R.id.supervip_btn).performClick();
        SupervipActivity vip = follow(main, SupervipActivity.class);
        TextView label = vip.findViewById(R.id.supervip);
        assertEquals("申请为会员", label.getText().toString());
        // Clicking the label applies for membership; afterwards the label must show the joined
        // text and be disabled.
        label.performClick();
        idleUntil(() -> label.getText().toString().equals("已成为超级会员"));
        assertFalse(label.isEnabled());

        ctl.pause().stop().restart().start().resume(); // back on 我的: user/info brings level 2
        // The level preference reaching 2 shows that the refresh stored the new membership; only
        // then do member entries open their own screens.
        idleUntil(() -> main.getSharedPreferences("user", 0).getInt("level", 0) == 2);
        assertEquals("EarningsActivity", opened(main, R.id.earningsBox_2));
        assertEquals("OrdersActivity", opened(main, R.id.orders_box));
        // Withdrawal for a member with no payout account bound leads to BindAlipayActivity.
        assertEquals("BindAlipayActivity", opened(main, R.id.mine_withdraw));
        main.findViewById(R.id.supervip_btn).performClick();
        assertEquals("已成为会员", texts(follow(main, SupervipActivity.class).findViewById(R.id.supervip)).trim());

        // a WeChat member with no mobile bound
        JSONObject wx = post("user/wxlogin2", "unionid", "wx-1", "type", "0");
        // The wxlogin2 user reaches level 2 through a redeem code, and storeUserInfo makes the app
        // switch to that account before the screen is revisited.
        post("user/duihuan", "accesstoken", wx.getString("accesstoken"), "code", "VIP2024");
        NetUtils.storeUserInfo(wx);
        ctl.pause().stop().restart().start().resume();
        idleUntil(() -> main.getSharedPreferences("user", 0).getInt("level", 0) == 2);
        // This account has no mobile bound, so withdrawal asks for BindActivity ahead of the
        // BindAlipayActivity step seen above.
        assertEquals("BindActivity", opened(main, R.id.mine_withdraw));
    }

    @Test
    public void removedFragmentOpensNothing() throws Exception {
        login("13800000002");
        MainActivity main = openMine();
        // The service button is looked up before the mine fragment is removed, so the click lands
        // on a view of a removed fragment, which must start nothing.
        View service = main.findViewById(R.id.service_btn);
        android.app.Fragment mine = null;
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) if (f instanceof MineFragment) mine = f;
        main.getFragmentManager().beginTransaction().remove(mine).addToBackStack(null).commit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        service.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
