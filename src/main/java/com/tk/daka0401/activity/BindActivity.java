/*
 * Binds or changes the user's mobile number with an SMS code. onCreate reads the current number
 * from the "user" preferences. Tapping the code button validates the new number, starts a
 * one-second countdown on the button and calls sendAuthcode. Tapping regBtn runs bind, which posts
 * the number and code and, on success, stores the returned user info and closes the screen. The
 * countdown shares the timer, task, count and handler fields, and onDestroy cancels the timer.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The number already bound, or empty when there is none; used to refuse the same number again.
     */
    protected String mobile;
    protected EditText mobileEt, codeEt;
    protected TextView authcodeBtn, regBtn;
    protected Timer timer;
    protected TimerTask task;
    protected int count;
    protected Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        mobile = sp.getString("mobile", "");
        // A stored number means this screen changes an existing number, so the title is switched.
        if (!TextUtils.isEmpty(mobile)) {
            ((TextView) findViewById(R.id.titleTv)).setText("修改手机号");
        }
        regBtn = findViewById(R.id.regBtn);
        regBtn.setOnClickListener(this);
        mobileEt = findViewById(R.id.mobileEt);
        codeEt = findViewById(R.id.codeEt);
        authcodeBtn = findViewById(R.id.authcodeBtn);
        findViewById(R.id.back_btn).setOnClickListener(this);
        authcodeBtn.setOnClickListener(this);
        count = 0;
        // Created on the UI thread in onCreate, so runnables posted from the timer thread run
        // where views may be touched.
        handler = new Handler();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.authcodeBtn) {
            // Requires exactly 11 characters.
            if (mobileEt.getText().length() != 11) {
                MyToast.Toast("手机号不正确");
                return;
            }
            if (mobileEt.getText().length() == 0) {
                MyToast.Toast("请填写手机号");
                return;
            }
            // Compares the raw text with the stored number; an identical number is refused before
            // any request is sent.
            if (mobileEt.getText().toString().equals(mobile)) {
                MyToast.Toast("不能与旧手机号一致");
                return;
            }
            // Disabled for the countdown, so repeated taps cannot start a second timer.
            authcodeBtn.setEnabled(false);
            // Trace: the first tick at 0 ms shows "59s…", and each following second shows one
            // less. The tick after "1s…" sees count 0, restores the label, cancels the timer and
            // re-enables the button, about 59 seconds in all.
            count = 59;
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on a background thread, so the view updates are posted to
                    // the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (count <= 0) {
                                authcodeBtn.setText("获取验证码");
                                timer.cancel();
                                authcodeBtn.setEnabled(true);
                            } else {
                                authcodeBtn.setText(count + "s重新发送");
                                count--;
                            }
                        }
                    });
                }
            };
            timer.schedule(task, 0, 1000);
            // The countdown is already running before the request and continues whatever the
            // request's outcome.
            sendAuthcode();
        } else if (id == R.id.regBtn) {
            bind();
        }
    }

    /**
     * 获取验证码
     */
    protected void sendAuthcode() {
        // Repeats the onClick checks, so the method stays guarded when it is called on its own.
        if (mobileEt.getText().length() != 11) {
            MyToast.Toast("手机号不正确");
            return;
        }
        if (mobileEt.getText().length() == 0) {
            MyToast.Toast("请填写手机号");
            return;
        }
        if (mobileEt.getText().toString().equals(mobile)) {
            MyToast.Toast("不能与旧手机号一致");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("mobile", mobileEt.getText().toString());
        // A fixed reason value is sent along with the number.
        cv.put("reason", "3");
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://api.shop.example/api/user/sendauthcode", cv, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int errCode, String message, JSONObject response) {
                if (errCode == 200) {
                    MyToast.Toast("验证码已发送");
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }

    /**
     * 绑定手机号
     */
    protected void bind() {
        // Only the number's length is checked here, and the code field must be non-empty.
        if (mobileEt.getText().length() != 11) {
            MyToast.Toast("手机号不正确");
            return;
        }
        if (codeEt.getText().length() == 0) {
            MyToast.Toast("请输入验证码");
            return;
        }
        if (mobileEt.getText().toString().equals(mobile)) {
            MyToast.Toast("不能与旧手机号一致");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("mobile", mobileEt.getText().toString());
        cv.put("code", codeEt.getText().toString());
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://api.shop.example/api/user/bindmobile", cv, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int errCode, String message, JSONObject response) {
                // On success the response replaces the stored user info before the screen closes;
                // on failure the server's message is shown.
                if (errCode == 200) {
                    NetUtils.storeUserInfo(response);
                    MyToast.Toast("绑定成功");
                    finish();
                } else {
                    MyToast.Toast(message);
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
