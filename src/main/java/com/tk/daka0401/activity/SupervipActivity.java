/*
 * Shows a web page whose address is read from the "config" preferences under "supervip_url", and
 * offers a label for joining membership. The label's text depends on the "level" stored in the
 * "user" preferences, and the label is clickable only when that level is not 2. A click with no
 * access token opens Reg2Activity. Otherwise it posts an empty form to the join endpoint and, on a
 * 200 reply, relabels and disables the label.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;

public class SupervipActivity extends BaseActivity implements View.OnClickListener {
    protected TextView supervip;
    protected WebView webView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervip);
        findViewById(R.id.back_btn).setOnClickListener(this);

        // An absent "supervip_url" key makes the WebView load an empty address.
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        //缩放操作
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        //加载需要显示的网页
        webView.loadUrl(config.getString("supervip_url", ""));
        // Returning true after loading the URL in the same view keeps tapped links inside this
        // WebView instead of handing them to an outside browser.
        webView.setWebViewClient(new WebViewClient(){
            //设置WebView点击网页里面的链接还是在当前的webview里跳转,不跳到浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
                view.loadUrl(url) ;
                return true ;
            }  //这个参数url就是用户点击了超链接的地址，如果要继续访问就调用view.loadURL(url);

        });

        supervip = findViewById(R.id.supervip);
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        // Level 2 counts as already joined, so the click listener is attached only in the else
        // branch and the label cannot be clicked at that level.
        if (sp.getInt("level", 0) == 2) {
            supervip.setText("已成为会员");
        } else {
            supervip.setText("申请为会员");
            supervip.setOnClickListener(this);
        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.supervip:
                // An empty or null token means no logged-in user, so the registration screen is
                // opened instead of sending the join request.
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    startActivity(new Intent(SupervipActivity.this, Reg2Activity.class));
                } else {
                    ContentValues postData = new ContentValues();
                    apiAsyncTask = new ApiAsyncTask();
                    apiAsyncTask.execute("https://api.shop.example/api/user/join", postData, new ApiAsyncTask.OnApiListener() {
                        @Override
                        public void completionHandler(int rspCode, String msg, JSONObject rsp) {
                            if (rspCode == 200) {
                                MyToast.Toast("申请成功");
                                supervip.setText("已成为超级会员");
                                // Disabling the label stops a second join request after success;
                                // on failure the label stays clickable and the server message is
                                // toasted.
                                supervip.setEnabled(false);
                            } else {
                                MyToast.Toast(msg);
                            }
                        }
                    });
                }
                break;
        }
    }

}
