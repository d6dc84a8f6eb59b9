/*
 * Common base for the app's screens, tying each one to a logout broadcast, to analytics
 * pause/resume tracking and to a clipboard-driven search prompt. autoSearch reads the clipboard
 * and either sends the text to checkword or falls back to firstnotice. checkword asks the server
 * whether the text maps to a custom popup, and otherwise hands it to localsearch, which offers
 * Taobao search or other search. The popups from checkword and localsearch clear the clipboard
 * when cancelled, so the same copied text is not offered again on the next autoSearch. Subclasses
 * share the apiAsyncTask field, and each new request overwrites it.
 */
package com.tk.daka0401.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.CustomDialog;
import com.tk.daka0401.utils.JumpUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

public abstract class BaseActivity extends AndroidPopupActivity {
    /**
     * Holds only the latest request; each request method assigns a fresh ApiAsyncTask here.
     */
    protected ApiAsyncTask apiAsyncTask;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * screen.
     */
    protected ExitListenerReceiver exitReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitReceiver = new ExitListenerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApp.LOGOUT);
        // Registers on the application context's LocalBroadcastManager. A MyApp.LOGOUT broadcast
        // sent anywhere in the process therefore reaches every BaseActivity still registered and
        // finishes each of them.
        LocalBroadcastManager.getInstance(MyApp.context()).registerReceiver(exitReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause, so analytics sees each period in which the
        // screen is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
        // Only logs the opened push notice; a subclass that needs to react must override this.
        Log.d("OnMiPushSysNoticeOpened", "title: " + title + ", content: " + summary + ", extMap: " + extMap);
    }

    /**
     * 自动提取搜索
     */
    public void autoSearch() {
        // On the loading and guide screens neither checkword nor firstnotice runs.
        if (this instanceof LoadingActivity || this instanceof GuideActivity) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            ClipData clipData = cm.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null && item.getText() != null) {
                    String word = item.getText().toString();
                    // The regex must match the whole string, so purely alphanumeric text such as
                    // "abc123" is skipped and falls through to firstnotice. Text such as "abc
                    // 123", or anything with punctuation or non-Latin characters, goes to
                    // checkword. Only the first clip item is examined.
                    if (!TextUtils.isEmpty(word) && !word.matches("^[a-zA-Z0-9]+$")) {
                        checkword(word);
                        // Returns so that firstnotice is not also shown over the search prompt.
                        return;
                    }
                }
            }
        }
        firstnotice();
    }

    /**
     * 本地搜索
     *
     * @param word 口令
     */
    protected void localsearch(final String word) {
        // An empty word shows nothing.
        if (!TextUtils.isEmpty(word)) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle("商品搜索").setSubTitle("检测到复制内容").setMessage(word);
            builder.setPositiveButton("淘宝搜索", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Guards against starting a screen from a dialog whose activity is already
                    // finishing or destroyed.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    Intent intent = new Intent(BaseActivity.this, TbSearchListActivity.class);
                    intent.putExtra("keyword", word);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("其他搜索", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    Intent intent = new Intent(BaseActivity.this, SearchActivity.class);
                    if (word.contains(".vip.com")) {
                        intent.putExtra("isPdd", 3);
                    } else if (word.contains(".suning.com")) {
                        intent.putExtra("isPdd", 4);
                    } else if (word.contains(".jd.com")) {
                        intent.putExtra("isPdd", 2);
                    } else if (word.contains("yangkeduo.com")) {
                        intent.putExtra("isPdd", 1);
                    } else {
                        intent.putExtra("isPdd", 2);
                    }
                    intent.putExtra("word", word);
                    startActivity(intent);
                }
            });
            builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            CustomDialog dialog = builder.create();
            // Each button ends with dialog.cancel(), so this listener is the shared exit path.
            // Clearing the clipboard here stops autoSearch from offering the same text again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("text", ""));
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * 首次提示
     */
    protected void firstnotice() {
        // The popup content comes from the static MyApp.window_* fields; an empty title means
        // there is nothing to show.
        if (!TextUtils.isEmpty(MyApp.window_Title)) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(MyApp.window_Title).setMessage(MyApp.window_Message);
            if (!TextUtils.isEmpty(MyApp.window_SubTitle)) {
                builder.setSubTitle(MyApp.window_SubTitle);
            }
            builder.setPositiveButton(MyApp.window_Lbutton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JumpUtils.jump2(BaseActivity.this, MyApp.window_Llink, MyApp.window_Lopen, MyApp.window_LNlink);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(MyApp.window_Rbutton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JumpUtils.jump2(BaseActivity.this, MyApp.window_Rlink, MyApp.window_Ropen, MyApp.window_RNlink);
                    dialog.cancel();
                }
            });
            // The neutral button has an empty label and only cancels the dialog.
            builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            CustomDialog dialog = builder.create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
            // Cleared after showing, so the notice appears once. A later call sees an empty title
            // and shows nothing until the field is set again.
            MyApp.window_Title = null;
        }
    }

    /**
     * 检查口令
     */
    protected void checkword(final String word) {
        // Sends the copied text to the server; the response decides between a server-defined popup
        // and the local search prompt.
        apiAsyncTask = new ApiAsyncTask();
        ContentValues cv = new ContentValues();
        cv.put("word", word);
        apiAsyncTask.execute("https://api.shop.example/api/index/checkword", cv, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int errCode, String message, JSONObject response) {
                // The response may arrive after the screen is gone, and building a dialog then
                // would need a window that no longer exists.
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                if (errCode == 200) {
                    final String window_Title = response.optString("window_Title");
                    // A 200 response with an empty window_Title and any non-200 response both fall
                    // back to localsearch with the same word.
                    if (!TextUtils.isEmpty(window_Title)) {
                        final String window_SubTitle = response.optString("window_SubTitle");
                        final String window_Message = response.optString("window_Message");
                        final String window_Rbutton = response.optString("window_Rbutton");
                        final String window_Ropen = response.optString("window_Ropen");
                        final String window_Rlink = response.optString("window_Rlink");
                        final String window_RNlink = response.optString("window_RNlink");
                        final String window_Lbutton = response.optString("window_Lbutton");
                        final String window_Lopen = response.optString("window_Lopen");
                        final String window_Llink = response.optString("window_Llink");
                        final String window_LNlink = response.optString("window_LNlink");
                        CustomDialog.Builder builder = new CustomDialog.Builder(BaseActivity.this);
                        builder.setTitle(window_Title).setMessage(window_Message);
                        if (!TextUtils.isEmpty(window_SubTitle)) {
                            builder.setSubTitle(window_SubTitle);
                        }
                        // Each of the left (positive) and right (negative) buttons jumps through
                        // JumpUtils.jump2 with its own link, open-mode and N-link values. These
                        // are read once from the response and captured as finals.
                        builder.setPositiveButton(window_Lbutton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JumpUtils.jump2(BaseActivity.this, window_Llink, window_Lopen, window_LNlink);
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton(window_Rbutton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JumpUtils.jump2(BaseActivity.this, window_Rlink, window_Ropen, window_RNlink);
                                dialog.cancel();
                            }
                        });
                        builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        CustomDialog dialog = builder.create();
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                if (cm != null) {
                                    cm.setPrimaryClip(ClipData.newPlainText("text", ""));
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        localsearch(word);
                    }
                } else {
                    localsearch(word);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so a later LOGOUT broadcast no longer reaches this
        // destroyed screen.
        LocalBroadcastManager.getInstance(MyApp.context()).unregisterReceiver(exitReceiver);
        super.onDestroy();
    }

    private class ExitListenerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing is the only reaction; the broadcast's extras are not read.
            finish();
        }
    }
}
