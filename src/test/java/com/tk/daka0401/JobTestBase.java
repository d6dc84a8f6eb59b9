package com.tk.daka0401;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
    protected ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start(0);
        System.setProperty("api.host", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.clearProperty("api.host");
        server.stop();
    }

    /** Posts form fields to the stand-in server as the app would and answers its data. */
    public JSONObject post(String path, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.host") + "/api/" + path).openConnection();
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder("device_id=test");
        for (int i = 0; i < kv.length; i += 2)
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        JSONObject resp = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals(resp.optString("msg"), 200, resp.getInt("code"));
        return resp.getJSONObject("data");
    }

    /** Registers mobile with password "secret1" through an SMS code and stores the user as the app does. */
    public JSONObject login(String mobile, String... invite) throws Exception {
        post("user/sendauthcode", "mobile", mobile, "reason", "0");
        JSONObject user = post("user/register", "mobile", mobile, "pwd", "secret1",
                "code", server.smsCode(0, mobile), "invite", invite.length > 0 ? invite[0] : "");
        NetUtils.storeUserInfo(user);
        return user;
    }

    /** Runs the main looper until cond holds: ApiAsyncTask's answers arrive on it. */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, null);
    }

    /** The screen that from started last, checked to be cls, brought up. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a person sees in v, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
