/*
 * Drives the account screens under Robolectric against the local ApiServer. Each test logs in or
 * registers through JobTestBase helpers, types into EditTexts and taps buttons. It then reads the
 * toast the tap produced and checks both what the app stored in the "user" SharedPreferences and
 * what the server now answers. The helpers type, tap and loginWith all treat ShadowToast as the
 * one place results show, so each resets it before clicking. Tests call NetUtils.accesstoken2null
 * to drop the session that login() stores, because several screens behave differently when a token
 * is present.
 */
package com.tk.daka0401;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.BindActivity;
import com.tk.daka0401.activity.BindAlipayActivity;
import com.tk.daka0401.activity.LoginActivity;
import com.tk.daka0401.activity.MainActivity;
import com.tk.daka0401.activity.ModifyNickActivity;
import com.tk.daka0401.activity.RegActivity;
import com.tk.daka0401.activity.SettingActivity;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Registration, passwords, and the account details: mobile, Alipay, nickname. */
public class AccountJobsTest extends JobTestBase {

    /**
     * Reads a value the app saved in the private "user" preferences; a missing key gives "", which
     * registerRefusals uses to show that no uid was stored.
     */
    private static String user(String key) {
        return MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE).getString(key, "");
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the view and answers the toast it leads to (a local check or the server's answer). */
    private static String tap(Activity a, int id) {
        // Resetting first keeps a toast left from an earlier tap from satisfying the wait, which
        // would return stale text at once.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in on LoginActivity; answers whether it closed logged in. */
    private static boolean loginWith(String mobile, String pwd) {
        // Clears the token so LoginActivity does not open as already logged in; with a stored
        // token it finishes at once, as registerWithSmsCodeAndInviteCode checks at its end.
        NetUtils.accesstoken2null();
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.mobileEt, mobile);
        type(a, R.id.pwdEt, pwd);
        ShadowToast.reset();
        a.findViewById(R.id.loginBtn).performClick();
        // Stops on either a refusal toast or the screen closing. The result is true only when the
        // screen finished and the stored mobile equals the one typed, so finishing with another
        // account's data still counts as a failure.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || a.isFinishing());
        return a.isFinishing() && mobile.equals(user("mobile"));
    }

    @Test
    public void registerWithSmsCodeAndInviteCode() throws Exception {
        // The inviter logs in first to get its invite code and token; the token is then dropped so
        // RegActivity opens for a logged-out user.
        JSONObject inviter = login("13900000001");
        NetUtils.accesstoken2null();
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.regBtn).performClick();
        RegActivity reg = follow(login, RegActivity.class);
        // Opened from the login screen's register button, the invite box is visible, unlike in the
        // reset flow.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.inviteBox).getVisibility());

        type(reg, R.id.mobileEt, "13900000002");
        assertEquals("验证码已发送", tap(reg, R.id.authcodeBtn));
        TextView authcode = reg.findViewById(R.id.authcodeBtn);
        // After a successful send, the button leaves "获取验证码" for a countdown; the regex accepts 50
        // to 59 seconds left, and the button stays disabled meanwhile.
        idleUntil(() -> !"获取验证码".equals(authcode.getText().toString()));
        assertTrue(authcode.getText().toString().matches("5\\ds重新发送"));
        assertFalse(authcode.isEnabled());

        // Uses the code the server issued for this mobile, so the test never has to guess it.
        type(reg, R.id.codeEt, server.smsCode(0, "13900000002"));
        type(reg, R.id.pwdEt, "abcdef");
        type(reg, R.id.inviteEt, inviter.getString("invitecode"));
        assertEquals("注册成功", tap(reg, R.id.regBtn));
        assertTrue(reg.isFinishing());
        assertEquals("13900000002", user("mobile"));
        // The invite code makes the new account one of the inviter's fans: the first entry of the
        // inviter's list, queried with sons=1, must carry the newly stored uid.
        JSONObject fans = post("user/fanslist", "accesstoken", inviter.getString("accesstoken"), "sons", "1");
        assertEquals(user("uid"), fans.getJSONArray("list").getJSONObject(0).getString("uid"));
        // The new account's token is stored, so LoginActivity finishes as soon as it starts.
        assertTrue(start(LoginActivity.class).isFinishing());
    }

    @Test
    public void registerRefusals() throws Exception {
        // Registers 13900000003 so that it counts as already taken further down.
        login("13900000003");
        NetUtils.accesstoken2null();
        RegActivity reg = start(RegActivity.class);
        // Ten digits: the local mobile check refuses it on both the code button and the register
        // button.
        type(reg, R.id.mobileEt, "1390000000");
        assertEquals("手机号不正确", tap(reg, R.id.authcodeBtn));
        assertEquals("手机号不正确", tap(reg, R.id.regBtn));
        type(reg, R.id.mobileEt, "13900000003");
        assertEquals("该手机号已注册，请直接登录", tap(reg, R.id.authcodeBtn));
        type(reg, R.id.mobileEt, "13900000004");
        // Both five and thirty-three characters fail the length check, while "123456" passes next.
        for (String pwd : new String[]{"12345", "123456789012345678901234567890123"}) {
            type(reg, R.id.pwdEt, pwd);
            assertEquals("密码长度不正确", tap(reg, R.id.regBtn));
        }
        type(reg, R.id.pwdEt, "123456");
        assertEquals("请输入验证码", tap(reg, R.id.regBtn));
        assertEquals("验证码已发送", tap(reg, R.id.authcodeBtn));
        String code = server.smsCode(0, "13900000004");
        // Picks a six-digit code certain to differ from the real one: if the server's code is
        // 000000, 000001 is typed instead.
        type(reg, R.id.codeEt, code.equals("000000") ? "000001" : "000000");
        assertEquals("验证码错误或已失效", tap(reg, R.id.regBtn));
        type(reg, R.id.codeEt, code);
        // copy_btn pastes the clipboard link into the invite field unchanged.
        clipLink(reg, "https://example.com/i/AB12"); // pasted as its text
        reg.findViewById(R.id.copy_btn).performClick();
        assertEquals("https://example.com/i/AB12", text(reg, R.id.inviteEt));
        // An unknown invite code is refused by the server, so the screen stays open and no uid is
        // stored.
        type(reg, R.id.inviteEt, "NOSUCH");
        assertEquals("邀请码无效", tap(reg, R.id.regBtn));
        assertFalse(reg.isFinishing());
        assertTrue(user("uid").isEmpty());
    }

    @Test
    public void forgottenPasswordWorksAtTheNextLogin() throws Exception {
        login("13900000005");
        NetUtils.accesstoken2null();
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.resetBtn).performClick();
        // The reset runs on the same RegActivity, with its own title and no invite box.
        RegActivity reset = follow(login, RegActivity.class);
        assertEquals("忘记密码", text(reset, R.id.titleTv));
        assertEquals(View.GONE, reset.findViewById(R.id.inviteBox).getVisibility());
        type(reset, R.id.mobileEt, "13900000006");
        // Reset refuses an unregistered mobile, the reverse of the check registration makes.
        assertEquals("该手机号未注册", tap(reset, R.id.authcodeBtn));
        type(reset, R.id.mobileEt, "13900000005");
        assertEquals("验证码已发送", tap(reset, R.id.authcodeBtn));
        type(reset, R.id.codeEt, server.smsCode(1, "13900000005"));
        type(reset, R.id.pwdEt, "newpass1");
        assertEquals("重置成功", tap(reset, R.id.regBtn));
        assertTrue(reset.isFinishing());
        // A successful reset also stores the account's mobile, as a login does.
        assertEquals("13900000005", user("mobile"));

        // The password used before the reset is refused with "密码错误", and only then is the new one
        // tried.
        assertFalse(loginWith("13900000005", "secret1"));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(loginWith("13900000005", "newpass1"));
    }

    @Test
    public void changePasswordFromSettingsWorksAtTheNextLogin() throws Exception {
        // The token is kept to show that changing the password leaves the session in place.
        String token = login("13900000007").getString("accesstoken");
        SettingActivity setting = start(SettingActivity.class);
        setting.findViewById(R.id.password_btn).performClick();
        RegActivity change = follow(setting, RegActivity.class);
        assertEquals("修改密码", text(change, R.id.titleTv));
        // The mobile comes from the stored account and is locked, so the code goes to the
        // logged-in number.
        assertEquals("13900000007", text(change, R.id.mobileEt));
        assertFalse(change.findViewById(R.id.mobileEt).isEnabled());
        assertEquals("验证码已发送", tap(change, R.id.authcodeBtn));
        type(change, R.id.codeEt, server.smsCode(1, "13900000007"));
        type(change, R.id.pwdEt, "changed2");
        assertEquals("修改成功", tap(change, R.id.regBtn));
        assertTrue(change.isFinishing());
        assertEquals(token, NetUtils.accesstoken());

        assertFalse(loginWith("13900000007", "secret1"));
        assertTrue(loginWith("13900000007", "changed2"));
    }

    @Test
    public void wechatUserBindsAMobileAndATakenOneIsRefused() throws Exception {
        login("13900000008");
        // Replaces the stored account with one from user/wxlogin2 that has no mobile, so the
        // password button refuses and opens BindActivity instead.
        NetUtils.storeUserInfo(post("user/wxlogin2", "unionid", "wx_test", "name", "微信甲", "type", "1"));
        SettingActivity setting = start(SettingActivity.class);
        assertEquals("请先绑定手机号", tap(setting, R.id.password_btn));
        BindActivity bind = follow(setting, BindActivity.class);
        assertEquals("绑定手机号", text(bind, R.id.titleTv));
        type(bind, R.id.mobileEt, "13900000008");
        // A mobile another account already owns is refused before any code is sent.
        assertEquals("该手机号已被其他账号绑定", tap(bind, R.id.authcodeBtn));
        type(bind, R.id.mobileEt, "13900000009");
        assertEquals("验证码已发送", tap(bind, R.id.authcodeBtn));
        assertEquals("请输入验证码", tap(bind, R.id.regBtn));
        type(bind, R.id.codeEt, server.smsCode(3, "13900000009"));
        assertEquals("绑定成功", tap(bind, R.id.regBtn));
        assertTrue(bind.isFinishing());
        assertEquals("13900000009", user("mobile"));
        // wx_bind becomes "1" once the mobile is bound.
        assertEquals("1", user("wx_bind"));

        // With a mobile now bound, mobile_btn opens BindActivity as a change, and it refuses the
        // current number.
        setting.findViewById(R.id.mobile_btn).performClick();
        BindActivity change = follow(setting, BindActivity.class);
        assertEquals("修改手机号", text(change, R.id.titleTv));
        type(change, R.id.mobileEt, "13900000009");
        assertEquals("不能与旧手机号一致", tap(change, R.id.authcodeBtn));
    }

    @Test
    public void bindAlipayStoresTheServersAnswer() throws Exception {
        login("13900000010");
        BindAlipayActivity a = start(BindAlipayActivity.class);
        assertEquals("绑定支付宝", text(a, R.id.titleTv));
        assertEquals("13900000010", text(a, R.id.mobileEt));
        // Each row holds account, real name, code and the expected toast. The rows run in order,
        // each passing the checks the rows before it failed: a two-character account, a
        // one-character name, an empty code, then a wrong code.
        String[][] tries = {{"ab", "张三", "", "支付宝账号不正确"}, {"pay@example.com", "张", "", "姓名不正确"},
                {"pay@example.com", "张三", "", "请输入验证码"}, {"pay@example.com", "张三", "1", "验证码错误或已失效"}};
        for (String[] t : tries) {
            type(a, R.id.alipayEt, t[0]);
            type(a, R.id.realEt, t[1]);
            type(a, R.id.authcodeEt, t[2]);
            assertEquals(t[3], tap(a, R.id.bindBtn));
        }
        assertEquals("验证码已发送", tap(a, R.id.authcodeBtn));
        // The spaces around the account are trimmed; the stored value has none.
        type(a, R.id.alipayEt, " pay@example.com ");
        type(a, R.id.authcodeEt, server.smsCode(2, "13900000010"));
        assertEquals("绑定成功", tap(a, R.id.bindBtn));
        assertTrue(a.isFinishing());
        assertEquals("pay@example.com", user("alipay"));
        assertEquals("张三", user("realname"));

        // A second opening reads the stored account, so the title changes and the field is already
        // filled.
        BindAlipayActivity again = start(BindAlipayActivity.class);
        assertEquals("修改支付宝", text(again, R.id.titleTv));
        assertEquals("pay@example.com", text(again, R.id.alipayEt));
    }

    @Test
    public void nicknameChangeShowsOnMine() throws Exception {
        login("13900000011");
        // MainActivity is built through a controller so it can later be paused and resumed to
        // refresh the mine tab.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        main.findViewById(R.id.tab_mine_btn).performClick();
        // For 13900000011 the server's default nickname is "用户0011", ending with the mobile's last
        // four digits.
        idleUntil(() -> texts(main.getWindow().getDecorView()).contains("用户0011"));
        main.findViewById(R.id.setting).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        setting.findViewById(R.id.nick_btn).performClick();
        ModifyNickActivity nick = follow(setting, ModifyNickActivity.class);
        assertEquals("用户0011", text(nick, R.id.nickEt));
        // An empty name, twenty-one characters (over the limit of 20) and a valid name, each with
        // its toast; only the last closes the screen.
        String[][] tries = {{"", "请输入昵称"}, {"一二三四五六七八九十一二三四五六七八九十一", "昵称不能超过20个字"}, {"小明", "修改成功"}};
        for (String[] t : tries) {
            type(nick, R.id.nickEt, t[0]);
            assertEquals(t[1], tap(nick, R.id.confirm));
        }
        assertTrue(nick.isFinishing());
        // Pausing and resuming MainActivity is what makes the mine tab reload and show the new
        // nickname.
        mc.pause().resume();
        idleUntil(() -> texts(main.getWindow().getDecorView()).contains("小明"));
    }
}
