/*
 * Shows customer-service contact details read from the "config" preferences: a QR image loaded
 * from the "service_wx_mp" URL, and a contact number. The copy button puts that number on the
 * clipboard. The save button checks storage permission, asks for it if needed, and after a grant,
 * onPermissionsGranted clicks save again. Saving then fetches the image through the shared Volley
 * ImageLoader, writes it as a PNG and broadcasts a media scan. Two other buttons open the
 * agreement and privacy pages in WebActivity.
 */
package com.tk.daka0401.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.BitmapUtils;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.Utils;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ServiceActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    View copy_btn;
    TextView weixin_tv;
    NetworkImageView qrcodeView;

    /**
     * Image URL read from preferences, used both for the displayed image and for saving; empty
     * when the key is missing.
     */
    String service_wx_mp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);

        this.findViewById(R.id.back_btn).setOnClickListener(this);
        this.findViewById(R.id.save_btn).setOnClickListener(this);
        this.qrcodeView = this.findViewById(R.id.qrcodeView);
        // The same placeholder is shown while the image loads and when loading fails, including
        // for an empty URL.
        this.qrcodeView.setDefaultImageResId(R.mipmap.default_box);
        this.qrcodeView.setErrorImageResId(R.mipmap.default_box);
        service_wx_mp = preferences.getString("service_wx_mp", "");
        this.qrcodeView.setImageUrl(service_wx_mp, MyApp._mImageLoader());
        this.qrcodeView.setOnClickListener(this);

        this.copy_btn = this.findViewById(R.id.copy_btn);
        copy_btn.setOnClickListener(this);
        this.weixin_tv = this.findViewById(R.id.weixin_tv);

        String text = preferences.getString("service_wx_num", "");
        // The number is stored as the button's tag, so the copy handler reads it from the clicked
        // view.
        this.copy_btn.setTag(text);
        weixin_tv.setText("专属客服微信：" + text);

        //服务协议
        this.findViewById(R.id.agreement_btn).setOnClickListener(this);
        //隐私协议
        this.findViewById(R.id.privacy_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.save_btn:
            {
                // Without the permission, this requests it with code 0xff and returns; a grant
                // comes back through onPermissionsGranted, which clicks save again.
                if(!EasyPermissions.hasPermissions(ServiceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    EasyPermissions.requestPermissions(ServiceActivity.this, "保存图片需要访问您的存储卡", 0xff, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }

                // Volley's ImageLoader can call onResponse right away with a null bitmap while the
                // image is still loading, then call it again once it arrives. The null check below
                // skips that first call.
                MyApp._mImageLoader().get(service_wx_mp, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        MyToast.Toast("保存失败");
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {

                        Bitmap bitmap = imageContainer.getBitmap();
                        if (bitmap == null || bitmap.isRecycled()) {
                            return;
                        }

                        // The name comes from the URL's hashCode, so saving the same URL again
                        // overwrites the same file; a negative hash keeps its minus sign in the
                        // name.
                        String pname = "QR" + service_wx_mp.hashCode() + ".png";
                        Log.e("pname", "pname:" + pname);
                        File file = new File(Utils.filePath(), pname);
                        if (BitmapUtils.toFile(bitmap, file)) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            // The scanner reads file URIs only, on every API level; its broadcast
                            // may carry one out of the app.
                            Uri uri = Uri.fromFile(file);
                            intent.setData(uri);
                            sendBroadcast(intent);
                            MyToast.Toast("保存成功");
                        } else {
                            MyToast.Toast("保存失败");
                        }
                    }
                });
            }
            break;
            case R.id.copy_btn: {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if(cmb!=null){
                    Log.i("ClipboardManager", "ClipboardManager:"+view.getTag());
                    // The tag set in onCreate is the stored number, or empty text; concatenating
                    // with "" turns a null tag into the text "null".
                    ClipData mClipData = ClipData.newPlainText("客服微信", view.getTag()+"");
                    // 将ClipData内容放到系统剪贴板里。
                    cmb.setPrimaryClip(mClipData);

                    MyToast.Toast("复制成功");
                }
            }
            break;
            case R.id.agreement_btn:
            {
                Intent intent = new Intent(ServiceActivity.this, WebActivity.class);
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", "https://app.example/sqrj/user_agreement.html");
                this.startActivity(intent);
            }
                break;
            case R.id.privacy_btn:
            {
                Intent intent = new Intent(ServiceActivity.this, WebActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra("url", "https://app.example/privacy/e.html");
                this.startActivity(intent);
            }
            break;
            case R.id.qrcodeView:
                // Tapping the QR image shows MyApp.CHANNEL as a toast.
                MyToast.Toast(""+MyApp.CHANNEL);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Runs the save path again now that storage access is granted; the request code is not
        // checked.
        findViewById(R.id.save_btn).performClick();
    }

    /**
     * A denial does nothing, so the save stops without a message.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
