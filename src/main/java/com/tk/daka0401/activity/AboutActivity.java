/*
 * Shows the installed version name and the latest version reported by the server, and lets the
 * user follow an update link. onCreate fills the version label from the package manager and then
 * calls updateConfig. updateConfig fetches the remote config and writes the advertised version
 * into lastversionTv. Tapping that label runs update, which reads a link and description from the
 * "config" preferences and, if a link exists, offers to open it through openBrowser.
 */
package com.tk.daka0401.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    TextView versionTv, lastversionTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.back_btn).setOnClickListener(this);
        versionTv = findViewById(R.id.versionTv);
        // Looks up the app's own package; if that throws, the version label keeps its layout text
        // and the rest of setup still runs.
        try {
            PackageInfo pkg = MyApp.context().getPackageManager().getPackageInfo(MyApp.context().getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String versionName = pkg.versionName;
            versionTv.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        lastversionTv = findViewById(R.id.lastversionTv);
        lastversionTv.setOnClickListener(this);
        // Called last so that lastversionTv is already bound when the async callback writes to it.
        updateConfig();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.lastversionTv) {
            update();
        }
    }

    private void updateConfig() {
        apiAsyncTask = new ApiAsyncTask();
        // Replaces the apiAsyncTask reference held by BaseActivity. The callback acts only on a
        // 200 code, so on failure lastversionTv keeps its layout text.
        apiAsyncTask.execute("https://api.shop.example/api/index/config", null, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int errCode, String message, JSONObject response) {
                if (errCode == 200) {
                    NetUtils.storeConfig(response);
                    JSONObject jo = response.optJSONObject("update");
                    // A missing "update" object and an empty "version" both end in the "no update"
                    // text.
                    String version = null;
                    if (jo != null) {
                        version = jo.optString("version");
                    }
                    if (TextUtils.isEmpty(version)) {
                        lastversionTv.setText("暂无更新");
                    } else {
                        lastversionTv.setText(version);
                    }

                }
            }
        });
    }

    /**
     * 跳转更新
     */
    protected void update() {
        // Reads the stored link, not a response, so the dialog depends only on what is in the
        // "config" preferences at tap time; an empty link gives a toast instead of a dialog.
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        final String link = sp.getString("link", "");
        if (TextUtils.isEmpty(link)) {
            MyToast.Toast("暂无更新");
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Not cancelable, so the user must pick a button. The negative button's handler is
            // empty and the button simply dismisses the dialog.
            dialog.setCancelable(false);
            dialog.setTitle("版本更新").setMessage(sp.getString("desc", ""));
            dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openBrowser(link);
                }
            });
            dialog.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.create().show();
        }
    }

    /**
     * 打开浏览器
     */
    protected void openBrowser(String url) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Checking resolveActivity first means that a device with no app for the URL gets a toast
        // instead of a failing startActivity.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            MyToast.Toast("请下载浏览器");
        }
    }
}
