/*
 * Lets the user bind or change the Alipay account and real name kept in the "user" preferences.
 * onCreate pre-fills the form from those preferences. The code button starts a one-second
 * countdown and asks the server to send a verification code to the mobile field. The bind button
 * checks the form and posts it. A successful bind writes the account and name returned by the
 * server back to the same preferences and closes the screen, so the next opening shows them with
 * the changed title.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BindAlipayActivity extends BaseActivity implements View.OnClickListener {

    protected EditText alipayEt, realEt, mobileEt, authcodeEt;
    protected TextView authcodeBtn;
    protected Timer timer;
    protected TimerTask task;
    protected Handler handler;
    /**
     * Seconds left on the resend countdown. It is written only on the main thread, in onClick and
     * in the runnable posted from the timer.
     */
    protected int count;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindalipay);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.bindBtn).setOnClickListener(this);
        realEt = findViewById(R.id.realEt);
        alipayEt = findViewById(R.id.alipayEt);
        mobileEt = findViewById(R.id.mobileEt);
        authcodeEt = findViewById(R.id.authcodeEt);
        authcodeBtn = findViewById(R.id.authcodeBtn);
        authcodeBtn.setOnClickListener(this);

        count = 0;
        // Created on the main thread so that the countdown's timer thread can post label updates
        // back to that thread.
        handler = new Handler();

        SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = sharedPreferences.getString("mobile", "");
        String alipay = sharedPreferences.getString("alipay", "");
        String realname = sharedPreferences.getString("realname", "");
        // A saved account means this is a change rather than a first bind, so the title switches
        // to the modify wording.
        if (!TextUtils.isEmpty(alipay)) {
            TextView titleTv = findViewById(R.id.titleTv);
            titleTv.setText("修改支付宝");
        }
        mobileEt.setText(mobile);
        alipayEt.setText(alipay);
        realEt.setText(realname);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.bindBtn:
                bindAlipay();
                break;
            case R.id.authcodeBtn:
                // <editor-fold defaultstate="collapsed" desc="获取验证码">
                authcodeBtn.setEnabled(false);
                // Ticks fire at 0, 1, …, 59 seconds. The first 59 ticks show 59 down to 1 seconds.
                // The tick at 59 s sees 0, restores the label and re-enables the button.
                count = 59;
                timer = new Timer();
                task = new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the Timer's own thread, so the label is changed
                        // through the main-thread handler instead.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (count <= 0) {
                                    authcodeBtn.setText("获取验证码");
                                    // Stops further ticks for this Timer; the next click builds a
                                    // fresh Timer and task.
                                    timer.cancel();
                                    authcodeBtn.setEnabled(true);
                                }
                                else {
                                    authcodeBtn.setText(count+"s重新发送");
                                    count --;
                                }
                            }
                        });
                    }
                };
                timer.schedule(task, 0, 1000);

                // Sent at once with whatever the mobile field holds, alongside the countdown. A
                // failed request only toasts the server message and leaves the countdown running.
                sendAuthcode();
                // </editor-fold>
                break;
        }
    }

    protected void bindAlipay() {
        // The checks run in order and stop at the first failure. For example, an account of "ab"
        // (2 characters) is rejected even if the code is filled in. The mobile number is not part
        // of this request.
        if (alipayEt.getText().length() < 3) {
            MyToast.Toast("支付宝账号不正确");
            return;
        }
        if (realEt.getText().length() < 2) {
            MyToast.Toast("姓名不正确");
            return;
        }
        if (authcodeEt.getText().length() == 0) {
            MyToast.Toast("请输入验证码");
            return;
        }

        ContentValues params = new ContentValues();
        params.put("alipay", alipayEt.getText().toString());
        params.put("realname", realEt.getText().toString());
        params.put("code", authcodeEt.getText().toString());

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://api.shop.example/api/user/bindalipay", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject response) {
                if (code == 200) {
                    SharedPreferences.Editor editor = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                    // Stores the values from the response, not the typed ones; onCreate reads
                    // these keys the next time the screen opens.
                    editor.putString("alipay", response.optString("alipay"));
                    editor.putString("realname", response.optString("realname"));
                    editor.apply();
                    MyToast.Toast("绑定成功");
                    finish();
                }
                else {
                    MyToast.Toast(msg);
                }
            }
        });
    }

    protected void sendAuthcode() {
        ContentValues params = new ContentValues();
        params.put("mobile", mobileEt.getText().toString());
        params.put("reason", "2");

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://api.shop.example/api/user/sendauthcode", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject response) {
                if (code == 200) {
                    MyToast.Toast("验证码已发送");
                }
                else {
                    MyToast.Toast(msg);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A countdown still running keeps its timer thread posting to this screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
