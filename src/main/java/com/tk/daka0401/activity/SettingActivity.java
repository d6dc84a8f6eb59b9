/*
 * Binds every row of the settings screen to one click handler, which opens the matching screen.
 * The password row needs a bound mobile and sends the user to binding first when there is none.
 * Log out clears the token, tells every open screen to close, and starts a fresh MainActivity in a
 * new task.
 */
package com.tk.daka0401.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;

/**
 * Account settings, opened from the Mine tab when logged in: nickname, mobile, password, order
 * claim, redeem code, about, and log out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Each id must exist in activity_setting; otherwise findViewById returns null and
        // setOnClickListener throws.
        int[] ids = {R.id.back_btn, R.id.nick_btn, R.id.mobile_btn, R.id.password_btn, R.id.orderfind_btn,
                R.id.duihuan_btn, R.id.about_btn, R.id.logout_btn};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.nick_btn:
                startActivity(new Intent(this, ModifyNickActivity.class));
                break;
            case R.id.mobile_btn:
                startActivity(new Intent(this, BindActivity.class));
                break;
            case R.id.password_btn: {
                // RegActivity's change-password mode (any type above 1) needs the account's mobile.
                String mobile = getSharedPreferences("user", MODE_PRIVATE).getString("mobile", "");
                // A missing or empty mobile leads to the bind screen instead, with a toast
                // explaining why.
                if (TextUtils.isEmpty(mobile)) {
                    MyToast.Toast("请先绑定手机号");
                    startActivity(new Intent(this, BindActivity.class));
                } else {
                    Intent intent = new Intent(this, RegActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("mobile", mobile);
                    startActivity(intent);
                }
            }
            break;
            case R.id.orderfind_btn:
                startActivity(new Intent(this, OrderFindActivity.class));
                break;
            case R.id.duihuan_btn:
                startActivity(new Intent(this, DuihuanActivity.class));
                break;
            case R.id.about_btn:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.logout_btn: {
                // LOGOUT finishes every open BaseActivity, this one and the old MainActivity
                // included. It reaches only the receivers registered now, so the MainActivity
                // started after it stays.
                NetUtils.accesstoken2null();
                LocalBroadcastManager.getInstance(MyApp.context()).sendBroadcast(new Intent(MyApp.LOGOUT));
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the current task, so Back cannot
                // return to settings or to any screen from the logged-in session.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            break;
        }
    }
}
