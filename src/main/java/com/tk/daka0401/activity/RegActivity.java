/*
 * One screen serves three modes chosen by the int "type" extra: 0 registers with an optional
 * invite code, 1 resets a forgotten password, and any other value changes the password for the
 * mobile passed in, closing at once if none was passed. The code button checks for an 11-character
 * mobile, starts a once-per-second countdown on the button and asks the server to send a code. The
 * submit button checks the mobile, password and code, then posts them to the register endpoint or
 * the reset endpoint. The timer fields are shared by onClick and onDestroy, and onDestroy cancels
 * any countdown still running.
 */
package com.tk.daka0401.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

public class RegActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Mode selector: 0 is register, 1 is forgotten password, and every other value is change
     * password; it drives the labels, the reason sent and the endpoint used.
     */
    protected int type;

    protected TextView titleTv;
    /**
     * Mobile number passed by the caller, used only in change mode to prefill and lock the mobile
     * field.
     */
    protected String mobile;
    protected EditText mobileEt, codeEt, inviteEt;
    protected View inviteBox;
    protected EditText pwdEt;
    protected TextView authcodeBtn, regBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg);
        Intent intent = getIntent();
        if(intent!=null) {
            // A missing "type" extra gives 0, so the screen opens in registration mode.
            this.type = intent.getIntExtra("type",0);
            this.mobile = intent.getStringExtra("mobile");
        }

        this.titleTv = this.findViewById(R.id.titleTv);
        this.regBtn = this.findViewById(R.id.regBtn);
        this.mobileEt = this.findViewById(R.id.mobileEt);
        this.inviteEt = this.findViewById(R.id.inviteEt);
        this.inviteBox = this.findViewById(R.id.inviteBox);

        // This branch only touches the views looked up just above it; the remaining lookups below
        // it run in every mode.
        if(type==0){
            this.titleTv.setText("注册");
            this.regBtn.setText("立即注册");
            this.inviteBox.setVisibility(View.VISIBLE);
        }
        else if(type==1){
            this.titleTv.setText("忘记密码");
            this.regBtn.setText("立即登录");
            this.inviteBox.setVisibility(View.GONE);
        }
        else{
            this.titleTv.setText("修改密码");
            this.regBtn.setText("确定");
            this.inviteBox.setVisibility(View.GONE);

            if(!TextUtils.isEmpty(this.mobile)){
                this.mobileEt.setText(this.mobile);
                // Locking the field binds the code request and the reset to the number the caller
                // supplied.
                this.mobileEt.setEnabled(false);
            }
            else{
                // finish() only schedules the close, so onCreate still runs to the end and binds
                // the remaining views and listeners.
                this.finish();
            }
        }

        this.codeEt = this.findViewById(R.id.codeEt);
        this.pwdEt = this.findViewById(R.id.pwdEt);
        this.authcodeBtn = this.findViewById(R.id.authcodeBtn);

        this.regBtn.setOnClickListener(this);
        this.findViewById(R.id.back_btn).setOnClickListener(this);
        this.findViewById(R.id.copy_btn).setOnClickListener(this);
        this.authcodeBtn.setOnClickListener(this);

        // Starting count at 0 means a tick that somehow ran before any request would show the idle
        // label. The Handler is created on the main thread, so its posted runnables run there.
        this.count = 0;
        this.handler = new Handler();
    }

    protected TimerTask task;
    protected Timer timer;
    protected Handler handler;
    /**
     * Seconds left on the code button, set to 59 on each request and lowered by the posted
     * runnable.
     */
    protected int count;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.authcodeBtn:
            {
                // A wrong number sends no code, so it starts no countdown either.
                if(mobileEt.getText().length()!=11){
                    MyToast.Toast("手机号不正确");
                    break;
                }
                // Disabling the button stops a second tap from starting another timer while this
                // one is running.
                authcodeBtn.setEnabled(false);
                count = 59;

                // The Timer runs on its own thread, so each tick only posts to the handler; the
                // button is changed on the main thread.
                timer = new Timer();
                task = new TimerTask() {
                    @Override
                    public void run() {
                        RegActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Trace: the tick at 0 ms shows 59 and leaves count at 58, and the
                                // tick at 58 s shows 1 and leaves 0. The tick at 59 s restores the
                                // label, cancels the timer and enables the button again.
                                if(count<=0){
                                    RegActivity.this.authcodeBtn.setText("获取验证码");
                                    timer.cancel();
                                    RegActivity.this.authcodeBtn.setEnabled(true);
                                }
                                else{
                                    RegActivity.this.authcodeBtn.setText(count+"s重新发送");
                                    count--;
                                }
                            }
                        });
                    }
                };
                // A delay of 0 updates the label at once, then once every 1000 ms.
                timer.schedule(task, 0, 1000);

                // The countdown is already running before this call, and it keeps running even if
                // sending fails; a failure only shows the server's response text.
                sendAuthcode();
            }
            break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.copy_btn:
            {
                // The first clip item, coerced to text, replaces the invite field; with no clip or
                // no items the field is left as it is.
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if(cmb!=null){
                    ClipData clipData = cmb.getPrimaryClip();
                    if(clipData!=null && clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        CharSequence sequence = item.coerceToText(this);
                        String inviteCode = sequence.toString();
                        inviteEt.setText(inviteCode);
                    }
                }
            }
            break;
            case R.id.regBtn:
                reg();
                break;
        }
    }

    /**
     * Repeats the length check so the method is safe to call on its own. Reason "0" is sent for
     * registration and "1" for both password modes.
     */
    protected void sendAuthcode(){
        if(mobileEt.getText().length()!=11){
            MyToast.Toast("手机号不正确");
            return;
        }

        ContentValues params = new ContentValues();
        params.put("mobile", mobileEt.getText().toString());
        if(type==0){
            params.put("reason", "0");
        }
        else{
            params.put("reason", "1");
        }
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://app.example/api/user/sendauthcode", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String response, JSONObject result) {
                // Only code 200 counts as sent; any other code shows the server's response text as
                // the message.
                if(code==200){
                    MyToast.Toast("验证码已发送");
                }
                else{
                    MyToast.Toast(response);
                }
            }
        });
    }

    /**
     * The checks run in order: mobile, password, code, and the first failure stops with a toast. A
     * password must be 6 to 32 characters inclusive, so 5 or 33 characters are rejected and 6 is
     * accepted.
     */
    protected void reg() {
        if(mobileEt.getText().length()!=11){//手机号不正确
            MyToast.Toast("手机号不正确");
            return;
        }
        if(pwdEt.getText().length() < 6 || pwdEt.getText().length() > 32){//密码长度不正确
            MyToast.Toast("密码长度不正确");
            return;
        }
        if(codeEt.getText().length()==0){
            MyToast.Toast("请输入验证码");
            return;
        }

        String apiUrl;
        ContentValues params = new ContentValues();
        // Uses the same reason mapping as sendAuthcode, so the code is checked against the purpose
        // it was requested for.
        if(type==0){
            params.put("reason", "0");
        }
        else{
            params.put("reason", "1");
        }
        params.put("mobile", mobileEt.getText().toString());
        params.put("pwd", pwdEt.getText().toString());
        params.put("code", codeEt.getText().toString());
        // The invite text is sent in every mode, even when its box is hidden.
        params.put("invite", inviteEt.getText().toString());

        // Only type 0 registers; type 1 and change mode both go to the reset endpoint.
        if(type==0) {
            apiUrl = "https://app.example/api/user/register";
        }
        else {
            apiUrl = "https://app.example/api/user/resetpwd";
        }

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(apiUrl, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String response, JSONObject result) {
                if(code==200){
                    // Only registration and forgotten-password mode store the returned user info;
                    // change mode stores nothing.
                    if(type==0 || type==1) {
                        NetUtils.storeUserInfo(result);
                    }
                    if(RegActivity.this.type==0){
                        MyToast.Toast("注册成功");
                    }
                    else if(RegActivity.this.type==1){
                        MyToast.Toast("重置成功");
                    }
                    else{
                        MyToast.Toast("修改成功");
                    }
                    // The screen closes only on success; on failure it stays open so the user can
                    // correct input and retry.
                    RegActivity.this.finish();
                }
                else{
                    MyToast.Toast(response);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A countdown still running keeps its timer thread posting to this screen.
        if(timer!=null){
            timer.cancel();
        }
        super.onDestroy();
    }
}
