/*
 * Shows an invite poster scaled to fit the screen height, with a QR code for the invite URL and,
 * if enabled, the invite code drawn on top at positions scaled from the poster's own coordinates.
 * It lets the user share the invite either as a text link or as a PNG snapshot of the finished
 * poster. The poster data, invite URL, title and code come from the "user" SharedPreferences, and
 * the invite-code switch comes from "config". Sharing the picture needs write-storage permission:
 * saveBitmap requests it and returns, then onRequestPermissionsResult forwards the result to
 * EasyPermissions, whose grant callback runs saveBitmap again.
 */
package com.tk.daka0401.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.BitmapUtils;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.ResUtils;
import com.tk.daka0401.utils.Utils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class InviteActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Container holding the poster, QR code and invite code; saveBitmap snapshots this view, so
     * whatever is laid out inside it ends up in the shared image.
     */
    RelativeLayout image_box;
    NetworkImageView image_view;
    ImageView qr_code_view;
    TextView invite_code_view;

    /**
     * First entry of invite_pics, whose w, h, qr_w, qr_y, code_y and code_size fields are in the
     * poster's own pixel units.
     */
    JSONObject invite;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);

        findViewById(R.id.share_link).setOnClickListener(this);
        findViewById(R.id.share_pic).setOnClickListener(this);

        image_box = findViewById(R.id.image_box);

        SharedPreferences shareInfo = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);

        // The activity closes itself unless invite_pics holds a parseable array with at least one
        // entry.
        String invite_pics = shareInfo.getString("invite_pics", "");
        if (!TextUtils.isEmpty(invite_pics)) {
            JSONArray jArr = null;
            try {
                jArr = new JSONArray(invite_pics);
            } catch (JSONException e) {
                finish();
            }
            if (jArr != null && jArr.length() > 0) {
                invite = jArr.optJSONObject(0);
                // scale the poster to the available screen height
                int w = invite.optInt("w");
                int h = invite.optInt("h");
                // Height left for the poster: the screen height minus 112dp of surrounding chrome
                // and the status bar.
                int srch = MyApp.height - Utils.dp2px(112) - MyApp.statusBarHeight;
                // Scale factor from poster units to screen pixels. For example, with srch 1500 and
                // h 1000, r is 1.5, so a poster 600 wide gets a width of 900.
                double r = 1.0d * srch / h;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image_box.getLayoutParams();
                lp.width = (int) (1.0d * w / h * srch);
                lp.height = srch;
                image_box.setLayoutParams(lp);
                image_view = findViewById(R.id.image_view);
                image_view.setImageUrl(invite.optString("pic"), MyApp._mImageLoader());
                String invite_url = shareInfo.getString("invite_url", "");
                qr_code_view = findViewById(R.id.qr_code_view);
                RelativeLayout.LayoutParams qr_code_lp = (RelativeLayout.LayoutParams) qr_code_view.getLayoutParams();
                // Every overlay offset and size uses the same factor r. For example, at r 1.5,
                // qr_w 200 gives a 300px square QR code and qr_y 700 gives a top margin of 1050.
                int qr_size = (int) (r * invite.optInt("qr_w"));
                qr_code_lp.height = qr_size;
                qr_code_lp.width = qr_size;
                qr_code_lp.topMargin = (int) (r * invite.optInt("qr_y"));
                qr_code_view.setLayoutParams(qr_code_lp);
                // The QR bitmap is generated at the scaled size, so it matches the view and is not
                // rescaled.
                Bitmap qr_code_bitmap = NetUtils.generateQRBitmap(invite_url, qr_size, qr_size);
                qr_code_view.setImageBitmap(qr_code_bitmap);
                // Only the value 1 shows the invite code; a missing key defaults to 0 and hides
                // it.
                int show_invitecode = MyApp.context().getSharedPreferences("config", MODE_PRIVATE).getInt("show_invitecode", 0);
                invite_code_view = findViewById(R.id.invite_code_view);
                if (show_invitecode == 1) {
                    invite_code_view.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams code_lp = (RelativeLayout.LayoutParams) invite_code_view.getLayoutParams();
                    code_lp.topMargin = (int) (r * invite.optInt("code_y"));
                    invite_code_view.setLayoutParams(code_lp);
                    // The text size is given in raw pixels so that it scales with the poster
                    // rather than with the system font setting.
                    invite_code_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (r * invite.optInt("code_size")));
                    String invitecode = shareInfo.getString("invitecode", "");
                    invite_code_view.setText("邀请码：" + invitecode);
                } else {
                    invite_code_view.setVisibility(View.GONE);
                }
            } else finish();
        } else finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.help_btn:
                Intent intent = new Intent(InviteActivity.this, WebActivity.class);
                intent.putExtra("title", "规则说明");
                intent.putExtra("url", "https://service.example/sqrj/invite_desc.html");
                startActivity(intent);
                break;
            case R.id.share_link:
                SharedPreferences shareInfo = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
                String invite_title = shareInfo.getString("invite_title", "");
                String invite_url = shareInfo.getString("invite_url", "");
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, invite_title + " " + invite_url);
                startActivity(share_intent);
                break;
            case R.id.share_pic:
                v.setClickable(false);
                saveBitmap();
                v.setClickable(true);
                break;
        }
    }

    public void saveBitmap(){
        // Request code 255 is not checked by the grant callback, which simply calls this method
        // again once access is allowed.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, "保存图片需要访问您的存储卡", 255, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // Renders the poster container as it currently appears on screen.
        Bitmap bitmap = NetUtils.loadBitmapFromView(image_box);
        File f = new File(Utils.filePath(), "tbk_invite.png");
        // The same file name is reused, so each share replaces the previous poster.
        if (f.exists()) f.delete();
        boolean save_ok = BitmapUtils.toFile(bitmap, f);
        if (save_ok) {
            // Asks the media scanner to index the new file so it shows up in the gallery.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.tbk.taoquan.fileprovider", f);
            } else {
                uri = Uri.fromFile(f);
            }
            intent.setData(uri);
            sendBroadcast(intent);
            //UI线程保存成功
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, ResUtils.formatFileToUri(f));
            share.setType("image/*");
            startActivity(Intent.createChooser(share, "选择分享方式"));
        } else MyToast.Toast("保存海报失败");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        saveBitmap();
    }

    /**
     * Denial does nothing; tapping share again requests the permission again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
