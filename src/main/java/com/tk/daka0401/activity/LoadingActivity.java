/*
 * Shows the launch screen: it clears cached files and the in-memory cache, then either asks for
 * consent to the service and privacy agreements or goes straight on if consent was given earlier.
 * Once consent exists, it broadcasts the SDK init action and calls init, which fetches the remote
 * config. A successful response copies window texts into MyApp, stores the config and review
 * status, and then either shows an update dialog or moves on through jump2main. A failed request
 * shows a retry dialog that loops back into init. The jump2main field lets the flow resume in
 * onResume after the user returns from the browser.
 */
package com.tk.daka0401.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.Utils;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
    protected TextView content;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Deletes the cached file directory on each launch. If resolving or deleting the primary
        // path throws, the directory from newFilePath is deleted instead.
        try {
            Utils.deleteDir(Utils.filePath());
        } catch (Exception e) {
            Utils.deleteDir(Utils.newFilePath());
        }
        // The null check covers a cache that was never created.
        if (MyApp.mCache != null) {
            MyApp.mCache.evictAll();
        }

        // Until the "agreement" flag in the "common" preferences is true, neither the SDK
        // broadcast nor the config request is made.
        SharedPreferences sp = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
        if (sp.getBoolean("agreement", false)) {
            // The yes handler below repeats this broadcast-then-init sequence, so consent given
            // now and consent from an earlier launch start the app the same way.
            Intent intent = new Intent(MyApp.SDK_INIT);
            LocalBroadcastManager.getInstance(MyApp.context()).sendBroadcast(intent);

            init();
        } else {
            findViewById(R.id.agreement).setVisibility(View.VISIBLE);
            content = findViewById(R.id.content);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("请务必审慎阅读、充分理解服务协议和隐私策略，包括但不限于：为了向你提供更好的服务，我们需要收集你的设备信息、图片管理、地理位置等个人信息。你可以在设置里管理你的授权。\n你可阅读《服务协议》和《隐私协议》了解详细信息。如你同意，请点击同意开始接受我们的服务。");
            // The ranges below cover the two titles in 《》 brackets
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    Intent intent = new Intent(LoadingActivity.this, WebActivity.class);
                    intent.putExtra("title", "服务协议");
                    intent.putExtra("url", "https://service.example/sqrj/user_agreement.html");
                    startActivity(intent);
                }
            }, 88, 94, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Each title gets a ClickableSpan and a color span over the same range. The offsets
            // are fixed indexes into the appended text, so any edit to that text shifts them out
            // of place.
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 88, 94, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    Intent intent = new Intent(LoadingActivity.this, WebActivity.class);
                    intent.putExtra("title", "隐私协议");
                    intent.putExtra("url", "https://service.example/privacy/e.html");
                    startActivity(intent);
                }
            }, 95, 101, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 95, 101, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView would not pass taps on to the
            // ClickableSpans.
            content.setMovementMethod(LinkMovementMethod.getInstance());
            content.setText(builder);

            findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining saves nothing, so the agreement appears again on the next launch.
                    finish();
                }
            });
            findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is saved before init runs, so later launches skip the agreement
                    // screen even if this run fails to load the config.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("agreement", true);
                    editor.apply();

                    Intent intent = new Intent(MyApp.SDK_INIT);
                    LocalBroadcastManager.getInstance(MyApp.context()).sendBroadcast(intent);

                    init();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After an optional update sends the user to the browser, the flag set in the dialog lets
        // the return to this screen continue to the next screen.
        if (jump2main)
            jump2main();
    }

    /**
     * Set only by the update button of a non-forced update dialog, and read only in onResume.
     */
    protected boolean jump2main = false;

    /**
     * Builds a non-cancelable dialog from the level, link and desc values in the "config"
     * preferences. Level 2 is forced: it has no later button, and its update button opens the
     * browser and then shows the dialog again. Any other level adds a later button that goes
     * straight on.
     */
    protected void update() {
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        int level = sharedPreferences.getInt("level", 0);
        final String link = sharedPreferences.getString("link", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("版本更新")
                .setMessage(sharedPreferences.getString("desc", ""));
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBrowser(link);

                // With level 2 the dialog is shown again, because the builder's own dialog closes
                // after a button click.
                if (level == 2)
                    update();
                else
                    jump2main = true;
            }
        });

        if (level != 2) {
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    jump2main();
                }
            });
        }

        builder.create().show();
    }

    protected void retry() {
        // Skips the dialog once the activity is finishing or destroyed, because a dialog cannot be
        // shown for a window that is going away.
        if (isFinishing() || isDestroyed())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("初始化失败")
                .setMessage("请先检查网络状况，然后点击重试。");
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                init();
            }
        });
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Requests the config with no parameters. Every outcome ends in exactly one of update,
     * jump2main or retry, so this screen never stays with nothing on it.
     */
    protected void init() {
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://service.example/api/index/config", null, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int status, String message, JSONObject resp) {
                if (status == 200) {
                    String win_title = resp.optString("window_Title");
                    // The window fields are copied only when a non-empty title is present, so an
                    // empty or missing title leaves the earlier MyApp values unchanged.
                    if (!TextUtils.isEmpty(win_title)) {
                        MyApp.window_Title = win_title;
                        MyApp.window_SubTitle = resp.optString("window_SubTitle");
                        MyApp.window_Message = resp.optString("window_Message");
                        MyApp.window_Rbutton = resp.optString("window_Rbutton");
                        MyApp.window_Ropen = resp.optString("window_Ropen");
                        MyApp.window_Rlink = resp.optString("window_Rlink");
                        MyApp.window_RNlink = resp.optString("window_RNlink");
                        MyApp.window_Lbutton = resp.optString("window_Lbutton");
                        MyApp.window_Lopen = resp.optString("window_Lopen");
                        MyApp.window_Llink = resp.optString("window_Llink");
                        MyApp.window_LNlink = resp.optString("window_LNlink");
                    }

                    NetUtils.storeConfig(resp);

                    // A missing review_status counts as 1. The value is saved to the "common"
                    // preferences.
                    int review_status = resp.optInt("review_status", 1);
                    Context appContext = MyApp.context();
                    SharedPreferences sp = appContext.getSharedPreferences("common", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("review_status", review_status);
                    editor.apply();

                    JSONObject jsonObject = resp.optJSONObject("update");
                    // Without an "update" object the level is 0 and the app goes straight on. For
                    // example, {"update":{"level":1}} shows the optional dialog, and level 2 shows
                    // the forced one.
                    int level = jsonObject != null ? jsonObject.optInt("level") : 0;
                    Log.e("tbk0401", "tbk0401,tag2," + level);
                    if (level > 0) {
                        update();
                    } else {
                        jump2main();
                    }
                } else {
                    retry();
                }
            }
        });
    }

    /**
     * Opens MainActivity only when the "launch" flag in "common" is set, and GuideActivity
     * otherwise. Finishing afterwards keeps this screen out of the back stack.
     */
    protected void jump2main() {
        Intent mainIntent;
        SharedPreferences sp = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
        boolean launch = sp.getBoolean("launch", false);
        if (launch) {
            mainIntent = new Intent(this, MainActivity.class);
        } else {
            mainIntent = new Intent(this, GuideActivity.class);
        }
        startActivity(mainIntent);

        finish();
    }

    protected void openBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        // Checks that an app can handle the URL before starting the chooser, because starting an
        // unhandled intent would throw. Without one, a toast asks the user to install a browser.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            MyToast.Toast("请下载浏览器");
        }
    }
}
