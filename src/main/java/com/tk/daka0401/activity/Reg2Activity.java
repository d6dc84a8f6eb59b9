/*
 * Sign-in and registration screen, which OrdersActivity opens when no access token is stored. The
 * agreement text also works as a consent toggle: its selected state must be on before the WeChat
 * flow or the password login screen can open. wxlogin asks Umeng for the WeChat profile. It then
 * either hands the profile to RegCodeActivity when registration needs an invite code, or posts it
 * to the wxlogin2 endpoint and stores the returned user info. onResume closes the screen as soon
 * as a token exists.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONObject;

public class Reg2Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the consent state in its own selected flag, which clicks on the view toggle. wxlogin
     * and the loginBtn case both read this flag.
     */
    private TextView agreement;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg2);


        findViewById(R.id.regBtn).setOnClickListener(this);
        findViewById(R.id.loginBtn).setOnClickListener(this);
        findViewById(R.id.wxloginBtn).setOnClickListener(this);
        findViewById(R.id.dismiss_activity).setOnClickListener(this);


        //移除微信登录状态缓存
        UMShareAPI.get(MyApp.context()).deleteOauth(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
        agreement = findViewById(R.id.agreement);
        agreement.setOnClickListener(this);

        SpannableStringBuilder spanStr = new SpannableStringBuilder();
        spanStr.append(" 注册/登录即代表同意《服务协议》、《隐私协议》");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Reg2Activity.this,WebActivity.class);
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", "https://api.shop.example/flhtml/user_agreement.html");
                startActivity(intent);
            }
        };
        // Offsets count characters of the text above, with its leading space at index 0. The first
        // 《 is at 11 and its 》 at 16, so 11 to 17 (end exclusive) covers 《服务协议》. The second range,
        // 18 to 24, covers 《隐私协议》 after the 、 at 17. Changing the text means recomputing both
        // ranges.
        spanStr.setSpan(clickableSpan, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Reg2Activity.this,WebActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra("url", "https://api.shop.example/privacy/1.html");
                startActivity(intent);
            }
        };
        spanStr.setSpan(clickableSpan, 18, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 18, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the ClickableSpans receive taps; without it the spans would only
        // be coloured.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setText(spanStr);
    }


    @Override
    protected void onResume() {
        super.onResume();

        //如果登录，关闭本页面
        String usertoken = NetUtils.accesstoken();
        if (!TextUtils.isEmpty(usertoken)) {
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // regBtn and wxloginBtn both use the WeChat flow and differ only in the type passed: 1
            // for register, 0 for login.
            case R.id.regBtn:
                wxlogin(1);
                break;
            case R.id.loginBtn:
                if (!agreement.isSelected()) {
                    MyToast.Toast("请阅读并同意协议");
                } else {
                    Intent intent = new Intent(Reg2Activity.this, LoginActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.wxloginBtn:
                wxlogin(0);
                break;
            case R.id.dismiss_activity:
                finish();
                break;
            case R.id.agreement:
                v.setSelected(!v.isSelected());
                break;
            default:
                break;
        }
    }

    //0为登录，1为注册
    public void wxlogin(final int type) {
        // Stops with a toast when consent has not been given, before any authorization request is
        // made.
        if (!agreement.isSelected()) {
            MyToast.Toast("请阅读并同意协议");
            return;
        }

        UMShareAPI.get(MyApp.context()).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
                Log.e("wxlogin", "wxlogin:onStart");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                // must_invitecode from the config store defaults to 0. Only a register request
                // (type 1) with it set to 1 goes to RegCodeActivity with the profile fields. A
                // login, or a registration without that requirement, posts unionid, avatar, name
                // and type straight to wxlogin2. The profile's uid entry is what is sent as
                // unionid.
                int must_invitecode = MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("must_invitecode",0);
                String uid = data.get("uid");
                String iconurl = data.get("iconurl");
                String name = data.get("name");
                if (type==1&&must_invitecode==1){
                    Intent intent = new Intent(Reg2Activity.this, RegCodeActivity.class);
                    intent.putExtra("unionid", uid);
                    intent.putExtra("avatar", iconurl);
                    intent.putExtra("name", name);

                    startActivity(intent);
                }else {
                    Log.e("wxlogin", "wxlogin:onComplete");
                    ContentValues params = new ContentValues();
                    params.put("unionid", uid);
                    params.put("avatar", iconurl);
                    params.put("name", name);
                    params.put("type", type);
                    apiAsyncTask = new ApiAsyncTask();
                    apiAsyncTask.execute("https://api.shop.example/api/user/wxlogin2", params, new ApiAsyncTask.OnApiListener() {
                        @Override
                        public void completionHandler(int statusCode, String msg, JSONObject response) {
                            // On success, NetUtils.storeUserInfo saves the reply before the screen
                            // finishes. Any other status only shows msg and leaves the screen open
                            // for another try.
                            if (statusCode == 200) {
                                NetUtils.storeUserInfo(response);
                                finish();
                            } else {
                                MyToast.Toast(msg);
                            }

                        }
                    });
                }


            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                // Failure and cancellation only show a toast; nothing is sent to the server and
                // consent stays as it was.
                MyToast.Toast("微信授权失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                MyToast.Toast("微信授权已取消");
            }
        });
    }


}
