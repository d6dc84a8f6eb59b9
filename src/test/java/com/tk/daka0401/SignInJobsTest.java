/*
 * Drives the sign-in screens under Robolectric against the test server: Reg2Activity's WeChat
 * buttons, the invite-code step in RegCodeActivity, and mobile login in LoginActivity. Each step
 * clicks a button and then waits for either a toast or the activity finishing, because a
 * successful sign-in closes the screen without a toast. Results are read back from the "user"
 * preferences and NetUtils.accesstoken. NetUtils.accesstoken2null is called between steps because,
 * with a token stored, LoginActivity closes as soon as it starts.
 */
package com.tk.daka0401;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.LoginActivity;
import com.tk.daka0401.activity.Reg2Activity;
import com.tk.daka0401.activity.RegCodeActivity;
import com.tk.daka0401.activity.WebActivity;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in: Reg2Activity (WeChat through the Umeng stand-in), RegCodeActivity, LoginActivity. */
public class SignInJobsTest extends JobTestBase {

    private static String user(String key) {
        // A field NetUtils stored for the signed-in user, or "" when absent, so isEmpty means
        // nobody is signed in.
        return MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE).getString(key, "");
    }

    /** Clicks v, then waits for the toast the click leads to (a server answer or a local check). */
    private static String clickForToast(Reg2Activity a, int id) {
        // Cleared first so that a toast from an earlier click is not taken as this click's answer.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // The wait also ends on finishing, because success closes the screen without a toast; null
        // is then returned.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || a.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static Reg2Activity agreed() {
        Reg2Activity a = start(Reg2Activity.class);
        // Clicking agreement ticks the agreement box. Until then every sign-in button refuses, and
        // a second click unticks it again.
        a.findViewById(R.id.agreement).performClick();
        return a;
    }

    @Test
    public void wechatSignUpThenSignInAsTheSameUser() {
        Reg2Activity reg = agreed();
        // No toast plus finishing means the sign-up went through. The WeChat sign-up stores a uid,
        // wx_bind "1" and a nickname.
        assertNull(clickForToast(reg, R.id.regBtn));
        assertTrue(reg.isFinishing());
        String uid = user("uid");
        assertFalse(uid.isEmpty());
        assertTrue(user("wx_bind").equals("1") && !user("nickname").isEmpty());

        // Drops the token so the second Reg2Activity starts signed out. wxloginBtn then finds the
        // same WeChat account and restores its uid and a fresh token.
        NetUtils.accesstoken2null();
        Reg2Activity again = agreed();
        assertNull(clickForToast(again, R.id.wxloginBtn));
        assertTrue(again.isFinishing());
        assertEquals(uid, user("uid"));
        assertFalse(NetUtils.accesstoken().isEmpty());
    }

    @Test
    public void agreementGatesSignInAndItsLinksOpenPages() {
        Reg2Activity a = start(Reg2Activity.class);
        // Each of the three buttons answers with the agreement toast and starts nothing.
        for (int id : new int[]{R.id.wxloginBtn, R.id.regBtn, R.id.loginBtn}) {
            assertEquals("请阅读并同意协议", clickForToast(a, id));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        assertFalse(a.isFinishing());
        assertTrue(user("uid").isEmpty());

        TextView agreement = a.findViewById(R.id.agreement);
        // The agreement text carries exactly two clickable spans, in order: the service terms,
        // then the privacy terms.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] titles = {"服务协议", "隐私协议"};
        for (int i = 0; i < 2; i++) {
            Spanned text = (Spanned) agreement.getText();
            assertEquals("《" + titles[i] + "》", text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // onClick is called on the span itself, because performClick on the TextView toggles
            // the agreement instead, as the clicks below show.
            links[i].onClick(agreement);
            WebActivity web = follow(a, WebActivity.class);
            assertEquals(titles[i], web.getIntent().getStringExtra("title"));
            assertTrue(web.getIntent().getStringExtra("url").startsWith("https://"));
        }

        // The first click ticks the box, so loginBtn opens LoginActivity. The second unticks it,
        // and the refusal toast returns.
        agreement.performClick();
        a.findViewById(R.id.loginBtn).performClick();
        follow(a, LoginActivity.class);
        agreement.performClick();
        assertEquals("请阅读并同意协议", clickForToast(a, R.id.loginBtn));
    }

    @Test
    public void inviteCodeIsAMustForNewWechatUsersWhenConfigured() throws Exception {
        // login gives back the user JSON whose invitecode and accesstoken are used below. The
        // token is then dropped so Reg2Activity starts signed out.
        JSONObject inviter = login("13800000001");
        NetUtils.accesstoken2null();
        server.setConfig("must_invitecode", "1");
        // must_invitecode is set on the server and the config is re-read into NetUtils, so both
        // sides require invite codes.
        NetUtils.storeConfig(post("index/config"));

        Reg2Activity reg = agreed();
        // With codes required, wxloginBtn refuses a WeChat account it does not know. regBtn
        // instead moves on to RegCodeActivity with the unionid.
        assertEquals("该微信尚未注册，请先注册", clickForToast(reg, R.id.wxloginBtn));
        reg.findViewById(R.id.regBtn).performClick();
        // RegCodeActivity is started only after the server answers, so the test waits for the
        // Intent before following it.
        idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
        RegCodeActivity code = follow(reg, RegCodeActivity.class);
        assertTrue(code.getIntent().getStringExtra("unionid").startsWith("wx_"));

        EditText invite = code.findViewById(R.id.inviteEt);
        clipLink(code, "https://example.com/i/AB12"); // pasted as its text
        // copy_btn puts the whole clipboard text into inviteEt, link and all.
        code.findViewById(R.id.copy_btn).performClick();
        assertEquals("https://example.com/i/AB12", invite.getText().toString());
        // Tried in order: empty, unknown, then the inviter's real code. Only the last succeeds and
        // closes the screen.
        String[][] tries = {{"", "请输入邀请码"}, {"NOSUCH", "邀请码无效"}, {inviter.getString("invitecode"), "注册成功"}};
        for (String[] t : tries) {
            ShadowToast.reset();
            invite.setText(t[0]);
            code.findViewById(R.id.regBtn).performClick();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(code.isFinishing());
        assertEquals("1", user("wx_bind"));
        // sons "1" asks for direct invitees. The server walks its users from last to first, so
        // index 0 is the user just registered.
        JSONObject fans = post("user/fanslist", "accesstoken", inviter.getString("accesstoken"), "sons", "1");
        assertEquals(user("uid"), fans.getJSONArray("list").getJSONObject(0).getString("uid"));
    }

    /**
     * Fills in mobile and password on a fresh LoginActivity and clicks login. Like clickForToast,
     * it waits for a toast or for the screen to finish.
     */
    private LoginActivity typeAndLogin(String mobile, String pwd) {
        LoginActivity a = start(LoginActivity.class);
        ((EditText) a.findViewById(R.id.mobileEt)).setText(mobile);
        ((EditText) a.findViewById(R.id.pwdEt)).setText(pwd);
        ShadowToast.reset();
        a.findViewById(R.id.loginBtn).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || a.isFinishing());
        return a;
    }

    @Test
    public void mobileLoginStoresTheUserAndCloses() throws Exception {
        JSONObject reg = login("13800000002");
        NetUtils.accesstoken2null();
        // secret1 is the password the account got from login, as the successful sign-in here
        // shows.
        LoginActivity a = typeAndLogin("13800000002", "secret1");
        assertTrue(a.isFinishing());
        assertEquals(reg.getString("uid"), user("uid"));
        assertEquals("13800000002", user("mobile"));
        assertEquals(reg.getString("accesstoken"), NetUtils.accesstoken());
        // A stored token makes LoginActivity close as soon as it starts.
        assertTrue(start(LoginActivity.class).isFinishing());
    }

    @Test
    public void mobileLoginRefusals() throws Exception {
        login("13800000003");
        NetUtils.accesstoken2null();
        // Ten digits and an empty password meet messages the server code never sends, so they are
        // refused on the phone. A wrong password and an unknown number are refused by the server.
        // None of them closes the screen.
        String[][] tries = {{"1380000000", "secret1", "手机号不正确"}, {"13800000003", "", "请输入密码"},
                {"13800000003", "secret2", "密码错误"}, {"13800000009", "secret1", "该手机号未注册"}};
        for (String[] t : tries) {
            LoginActivity a = typeAndLogin(t[0], t[1]);
            assertEquals(t[2], ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        // No refused try stores a uid.
        assertTrue(user("uid").isEmpty());
    }
}
