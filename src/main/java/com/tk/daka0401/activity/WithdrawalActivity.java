/*
 * Screen for requesting a withdrawal. It shows the stored balance, account and name from the
 * "user" preferences and the minimum amount from "config", then posts the typed amount through
 * ApiAsyncTask. The account fields are reloaded in onResume, so changes saved on the bind screen
 * appear when the user comes back. A 200 reply writes the server's new balance back to "user" and
 * closes the screen; any other reply shows the server message and keeps the screen open.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.Utils;

import org.json.JSONObject;

public class WithdrawalActivity extends BaseActivity implements View.OnClickListener {

    protected View history;
    protected View submitBtn;
    protected EditText alipayEt;
    protected EditText realEt;
    protected EditText amountEt;
    protected EditText balanceEt;
    protected TextView withdraw_min_tv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.modifyBtn).setOnClickListener(this);
        history = findViewById(R.id.history);
        history.setOnClickListener(this);
        submitBtn = findViewById(R.id.submit);
        submitBtn.setOnClickListener(this);
        alipayEt = findViewById(R.id.alipayEt);
        realEt = findViewById(R.id.realEt);
        amountEt = findViewById(R.id.amountEt);
        balanceEt = findViewById(R.id.balanceEt);
        withdraw_min_tv = findViewById(R.id.withdraw_min_tv);
        // The minimum is read once, when the screen is created, so a later change to "config" is
        // not shown until it opens again. A missing key shows 0.
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        int withdraw_min = config.getInt("withdraw_min", 0);
        withdraw_min_tv.setText("最低提现金额为" + withdraw_min + "元");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is read on every resume, not only at creation, so values saved by
        // BindAlipayActivity are shown after returning from it. Missing keys give empty text and a
        // balance of 0.
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        String alipay = sp.getString("alipay", "");
        String realname = sp.getString("realname", "");
        int balance = sp.getInt("balance", 0);
        balanceEt.setText("¥" + Utils.convert2Point(balance));
        alipayEt.setText(alipay);
        realEt.setText(realname);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                submitAction();
                break;
            case R.id.modifyBtn:
                startActivity(new Intent(this, BindAlipayActivity.class));
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.history:
                startActivity(new Intent(this, TixianJiluActivity.class));
                break;
        }
    }

    protected void submitAction() {
        // The button stays disabled until the reply arrives, so repeated taps do not send several
        // requests. The handler turns it back on for both success and failure.
        submitBtn.setEnabled(false);
        ContentValues params = new ContentValues();
        // The amount is sent as the typed string. Any reply other than 200 has its message shown
        // in the else branch.
        params.put("amount", amountEt.getText().toString());
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://shop.example/api/user/withdraw", params, new ApiAsyncTask.OnApiListener() {

            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                submitBtn.setEnabled(true);
                if (code == 200) {
                    // This writes to the same "user" file that onResume reads. If the reply has no
                    // balance, optInt stores 0.
                    SharedPreferences sp = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("balance", data.optInt("balance"));
                    editor.apply();
                    MyToast.Toast("提现成功");
                    finish();
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }
}
