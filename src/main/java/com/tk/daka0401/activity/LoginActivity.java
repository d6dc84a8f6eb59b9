/*
 * Provides a login form with a phone number and password, and buttons for registering, resetting
 * the password and closing. Login checks the input locally, posts it to the login API and, on
 * success, stores the user info and closes. The screen also closes whenever an access token is
 * present when it resumes.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText mobileEt, pwdEt;
    private View loginBtn, regBtn, resetBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mobileEt = findViewById(R.id.mobileEt);
        pwdEt = findViewById(R.id.pwdEt);
        loginBtn = findViewById(R.id.loginBtn);
        regBtn = findViewById(R.id.regBtn);
        resetBtn = findViewById(R.id.resetBtn);
        loginBtn.setOnClickListener(this);
        regBtn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);

        findViewById(R.id.dismiss_activity).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If a token was stored while another screen was on top, this screen closes itself on
        // return.
        if (!TextUtils.isEmpty(NetUtils.accesstoken()))
            finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dismiss_activity:
                finish();
                break;
            case R.id.loginBtn:
                login();
                break;
            case R.id.regBtn:
                startActivity(new Intent(this, RegActivity.class));
                break;
            case R.id.resetBtn:
                // The password reset opens the same RegActivity as registration, and the extra
                // "type" set to 1 tells them apart.
                Intent intent = new Intent(this, RegActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
        }
    }

    protected void login() {
        // Only the length is checked: exactly 11 characters, with no check on digits. An empty
        // password is rejected next. Either failure shows a toast and sends nothing.
        if (mobileEt.getText().length() != 11) {
            MyToast.Toast("手机号不正确");
            return;
        } else if (pwdEt.getText().length() == 0) {
            MyToast.Toast("请输入密码");
            return;
        }

        ContentValues params = new ContentValues();
        params.put("mobile", mobileEt.getText().toString());
        params.put("pwd", pwdEt.getText().toString());

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://service.example/api/user/login", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int status, String message, JSONObject resp) {
                if (status == 200) {
                    // Server errors show the message from the server instead of closing.
                    NetUtils.storeUserInfo(resp);

                    finish();
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }
}
