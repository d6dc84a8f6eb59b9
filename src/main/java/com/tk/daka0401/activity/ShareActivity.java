/*
 * Builds a share screen for one goods item passed as JSON in the launching intent. It merges the
 * item's main picture with its extra image URLs into one ordered list, and composes editable share
 * text and a comment line from the item's prices, commission and platform code. The user can copy
 * either text, or share or save the selected images. saveBitmap2 counts the selected images in
 * total, writes network images to files and calls shareAction when the count reaches zero;
 * isDownload decides whether that ends in a toast or the system share chooser. Image files listed
 * in tempFiles are deleted after sharing or on destroy unless downloadFiles marks them as saved.
 */
package com.tk.daka0401.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.adapter.ShareImageAdaper;
import com.tk.daka0401.utils.BitmapUtils;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.ResUtils;
import com.tk.daka0401.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also receives storage-permission results, so an image action interrupted by the permission
 * prompt can run again once access is granted.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

  protected String shibboleth;
  protected String share_link;
  protected String share_content;
  protected String invite_url;
  /**
   * Platform code from the intent, 0 by default: 0 uses the shibboleth text, and 1 to 4 each put a
   * platform-specific order-link line into both the share text and the comment.
   */
  protected int isPdd;
  protected RecyclerView recyclerView;
  protected ShareImageAdaper adapter;
  /**
   * After onCreate, index 0 is the item's picture when it has one, followed by the extra URLs; the
   * indices in the adapter's selection refer to this order.
   */
  protected JSONArray small_images;
  protected JSONObject item;

  protected EditText shareContent;
  protected EditText commentView;
  protected String desc;
  /**
   * Commission amount formatted by Utils.convert2Point, or "xx" when it is not below the end
   * price; reused in the app lines of the share text.
   */
  protected String expect;

  protected TextView ua_selector;
  protected TextView desc_selector;
  protected TextView tkl_selector;
  protected TextView zhuanTv;

  /**
   * Static, so every instance shares it; onCreate rewrites it per item, and the image at index 0
   * is read from this file name rather than downloaded.
   */
  public static String SHARE_PIC_PATH = "share_bitmap.png";
  protected String tb_id;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_share);
    Intent intent = getIntent();
    if (intent != null) {

      shibboleth = intent.getStringExtra("shibboleth");
      share_link = intent.getStringExtra("share_link");
      share_content = intent.getStringExtra("share_content");
      invite_url = intent.getStringExtra("invite_url");
      isPdd = intent.getIntExtra("isPdd", 0);
      String json = intent.getStringExtra("small_images");
      try {
        // A missing, empty or malformed extra leaves an empty image array rather than null.
        if (TextUtils.isEmpty(json)) {
          small_images = new JSONArray();
        } else {
          small_images = new JSONArray(json);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        small_images = new JSONArray();
      }
      String item_string = intent.getStringExtra("item");
      // An item is required: without it the screen closes before any view is bound.
      if (TextUtils.isEmpty(item_string)) {
        finish();
        return;
      }
      try {
        item = new JSONObject(item_string);
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

    // Also catches a null intent and item JSON that failed to parse, since item is then still
    // null.
    if (item == null) {
      finish();
      return;
    }
    tb_id = item.optString("tb_id", "");

    // Puts the main picture first and drops its duplicate from the extra URLs: picture "a" with
    // ["a","b"] gives ["a","b"], not ["a","a","b"]. With no picture, every URL is kept.
    JSONArray setImages = new JSONArray();
    String picture = item.optString("picture");
    if (!TextUtils.isEmpty(picture)) {
      setImages.put(picture);
    }
    for (int i = 0; small_images != null && i < small_images.length(); i++) {
      String url = small_images.optString(i);
      if (TextUtils.isEmpty(picture) || !picture.equals(url)) {
        setImages.put(url);
      }
    }
    small_images = setImages;

    // The name depends on tb_id: tb_id "123" gives "share_qrcode_123.png", and a missing tb_id
    // gives "share_qrcode_.png".
    SHARE_PIC_PATH = "share_qrcode_" + tb_id + ".png";

    // Drops any MyApp.mCache entry under this key before the adapter is created, so no entry left
    // from an earlier screen with the same name remains.
    MyApp.mCache.remove(SHARE_PIC_PATH);

    findViewById(R.id.help_btn).setOnClickListener(this);
    findViewById(R.id.back_btn).setOnClickListener(this);
    findViewById(R.id.copy_tkl).setOnClickListener(this);
    ua_selector = findViewById(R.id.ua_selector);
    ua_selector.setOnClickListener(this);
    // The option to add the app download lines is offered only when an invite URL exists.
    if (TextUtils.isEmpty(invite_url)) {
      ua_selector.setVisibility(View.GONE);
    } else {
      ua_selector.setVisibility(View.VISIBLE);
    }
    tkl_selector = findViewById(R.id.tkl_selector);
    // Starts selected, so refreshInfo includes the shibboleth line by default.
    tkl_selector.setSelected(true);
    tkl_selector.setOnClickListener(this);
    // Shown only for platform code 0 with no prepared share_content, the one case in which
    // refreshInfo reads its state.
    if (isPdd == 0 && TextUtils.isEmpty(share_content)) {
      tkl_selector.setVisibility(View.VISIBLE);
    } else {
      tkl_selector.setVisibility(View.GONE);
    }

    recyclerView = findViewById(R.id.recycler_view);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    // The adapter's getSelected set holds indices into small_images; onClick and saveBitmap2 walk
    // the list against that set.
    adapter = new ShareImageAdaper(small_images, item, share_link);
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);

    findViewById(R.id.share_pic).setOnClickListener(this);

    shareContent = findViewById(R.id.shareContent);

    zhuanTv = findViewById(R.id.zhuanTv);

    // rate gets the raw value expect*10000/endprice: expect 500 and endprice 10000 give 500.0. An
    // endprice of 0 makes the quotient infinite or NaN, but the check below then replaces it
    // whenever expect is not negative.
    expect = Utils.convert2Point(item.optInt("expect"));
    String rate = Utils.convert3Point(item.optInt("expect") * 10000.0 / item.optInt("endprice"));
    if (item.optInt("expect") >= item.optInt("endprice")) {
      rate = "xx";
      expect = "xx";
    }

    zhuanTv.setText("该商品佣金比例为" + rate + "%（预估为" + expect + "元）");

    findViewById(R.id.zhuan_box).setOnClickListener(this);

    desc_selector = findViewById(R.id.desc_selector);
    desc_selector.setOnClickListener(this);
    // guide_article is preferred, falling back to desc_txt when it is empty or the literal string
    // "null".
    desc = item.optString("guide_article");

    if (TextUtils.isEmpty(desc) || desc.equals("null")) {
      desc = item.optString("desc_txt");
    }
    // Must run after the three selectors and shareContent are bound, because refreshInfo reads
    // their state and writes into shareContent.
    refreshInfo();

    commentView = findViewById(R.id.comment);

    String comment;
    // The comment is the platform order link for codes 1 to 4, otherwise the shibboleth; the
    // string concatenation turns a null shibboleth into "null".
    if (isPdd == 4) {
      comment = "【苏宁】下单地址：" + share_link;
    } else if (isPdd == 3) {
      comment = "【唯品会】下单地址：" + share_link;
    } else if (isPdd == 2) {
      comment = "【京东】下单地址：" + share_link;
    } else if (isPdd == 1) {
      comment = "【拼多多】下单地址：" + share_link;
    } else {
      comment = "" + shibboleth;
    }

    commentView.setText(comment);
    findViewById(R.id.desc_cp).setOnClickListener(this);
    findViewById(R.id.comment_cp).setOnClickListener(this);
  }

  /**
   * Rebuilds the share text from scratch on every call, so toggling a selector adds or removes one
   * line. With no share_content, the text is composed from the item's fields; otherwise
   * share_content is used trimmed, with the app lines appended when the ua selector is on.
   */
  public void refreshInfo() {
    if (TextUtils.isEmpty(share_content)) {

      String price = Utils.convert2Point(item.optString("price"));
      String endPrice = Utils.convert2Point(item.optString("endprice"));
      String shortTitle = item.optString("shorttitle");
      String title = item.optString("title");
      String goodsTitle = TextUtils.isEmpty(shortTitle) ? title : shortTitle;
      // For example, a title "Cup" with prices 19.90 and 9.90 starts the text with "Cup", a dashed
      // line, "【原价】19.90元" and "【券后】9.90元", each on its own line.
      String tip = goodsTitle + "\n-----------------\n【原价】" + price + "元\n【券后】" + endPrice + "元\n";
      if (!TextUtils.isEmpty(invite_url) && ua_selector.isSelected()) {
        tip += "【APP下单再省】" + expect + "元\n【APP下载地址】" + invite_url + "\n";
      }
      // The description toggle is hidden when there is no text to add, so its selected state
      // matters only when it is visible.
      if (TextUtils.isEmpty(desc) || desc.equals("null")) {
        desc_selector.setVisibility(View.GONE);
      } else {
        desc_selector.setVisibility(View.VISIBLE);
        if (desc_selector.isSelected()) {
          tip += "【推荐理由】" + desc + "\n";
        }
      }
      if (isPdd == 4) {
        tip += "-----------------\n【苏宁】下单地址：" + share_link;
      } else if (isPdd == 3) {
        tip += "-----------------\n【唯品会】下单地址：" + share_link;
      } else if (isPdd == 2) {
        tip += "-----------------\n【京东】下单地址：" + share_link;
      } else if (isPdd == 1) {
        tip += "-----------------\n【拼多多】下单地址：" + share_link;
      } else if (tkl_selector.isSelected()) {
        tip += "-----------------\n" + shibboleth;
      }
      // trim removes the trailing newline that is left when no final link line is appended.
      shareContent.setText(tip.trim());
    } else {
      desc_selector.setVisibility(View.GONE);
      String content = share_content.trim();
      if (!TextUtils.isEmpty(invite_url) && ua_selector.isSelected()) {
        content += "\n-----------------\n【APP下单再省】" + expect + "元\n【APP下载地址】" + invite_url;
      }
      shareContent.setText(content);
    }

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.back_btn:
        finish();
        break;
      case R.id.desc_selector:
      case R.id.ua_selector:
      case R.id.tkl_selector:
        // Flips the tapped selector, then rebuilds the text, which reads the new state.
        v.setSelected(!v.isSelected());
        refreshInfo();
        break;
      case R.id.share_pic:
        // A tap while the last tap's images still load would reset total under them.
        if (total > 0) break;
        v.setClickable(false);
        isDownload = false;
        saveBitmap2();
        v.setClickable(true);
        break;
      case R.id.copy_tkl:
        if (total > 0) break;
        v.setClickable(false);
        // Marks the selected images as kept, so onActivityResult and onDestroy leave them on disk.
        // Index 0 maps to SHARE_PIC_PATH, and the others map to the same hashCode-based names that
        // saveBitmap2 writes. downloadFiles is never cleared, so a saved name stays kept for the
        // life of the activity.
        ArraySet<Integer> checked = adapter.getSelected();
        for (int i = 0; i < small_images.length(); i++) {
          if (checked.contains(i)) {
            if (i == 0) {
              if (!downloadFiles.contains(SHARE_PIC_PATH)) {
                downloadFiles.add(SHARE_PIC_PATH);
              }
            } else {
               String pname = "sharePic" + small_images.optString(i).hashCode() + ".png";
              if (!downloadFiles.contains(pname)) {
                downloadFiles.add(pname);
              }
            }
          }
        }
        // isDownload makes shareAction end with a "saved" toast instead of opening the chooser.
        isDownload = true;
        saveBitmap2();
        v.setClickable(true);
        break;
      case R.id.desc_cp: {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
          ClipData clipData = ClipData.newPlainText("分享文案", "" + shareContent.getText().toString());
          cm.setPrimaryClip(clipData);
          MyToast.Toast("分享文案已复制");
        } else {
          MyToast.Toast("文案复制失败");
        }
      }
      break;
      case R.id.comment_cp: {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
          ClipData clipData = ClipData.newPlainText("评论文案", "" + commentView.getText().toString());
          cm.setPrimaryClip(clipData);
          MyToast.Toast("评论文案已复制");
        } else {
          MyToast.Toast("文案复制失败");
        }
      }
      break;
      case R.id.help_btn: {
        Intent intent = new Intent(ShareActivity.this, WebActivity.class);
        intent.putExtra("title", "帮助说明");
        intent.putExtra("url", "https://help.example/sqrj/share_desc.html");
        startActivity(intent);
      }
      break;
      case R.id.zhuan_box: {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("说明").setMessage("此处仅为预估，实际佣金以实际结算为准，可能会有变化");
        builder.setPositiveButton("确认", null);
        builder.create().show();
      }
      break;
    }

  }

  /**
   * Set by the two image buttons and read in shareAction; it keeps its value through the
   * permission prompt, so the rerun from onPermissionsGranted finishes the same action.
   */
  boolean isDownload = false;

  public void saveBitmap2() {

    // Without storage permission this only makes request 155 and returns; onPermissionsGranted
    // calls this method again.
    if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      EasyPermissions.requestPermissions(this, "保存图片需要访问您的存储卡", 155, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      return;
    }

    ArraySet<Integer> checked = adapter.getSelected();

    listLoadedShareUris = new ArrayList<>();
    // total counts the selected images still pending; each path below decrements it, and whichever
    // path reaches zero calls shareAction. With nothing selected, shareAction runs immediately and
    // the loop adds nothing.
    total = checked.size();
    if (total == 0) {
      shareAction();
    }
    Log.e("localUri", "localUri:externalStoragePath:" + Environment.getExternalStorageDirectory().getPath());
    for (int i = 0; i < small_images.length(); i++) {

      if (checked.contains(i)) {

        // Index 0 is not downloaded: its file is taken as already present under SHARE_PIC_PATH, so
        // it is only scanned and added, and its count drops synchronously.
        if (i == 0) {
          File file = new File(Utils.filePath(), SHARE_PIC_PATH);
          scanMedia(file);

          Uri uri = ResUtils.formatFileToUri(file);
          if (!listLoadedShareUris.contains(uri)) {
            listLoadedShareUris.add(uri);
          }

          total--;
          if (total == 0) {
            shareAction();
          }
        } else {
          final String pic = small_images.optString(i);
          // Volley's ImageLoader calls onResponse at once, with a null bitmap when the image is
          // not cached, and again when it has loaded. The early return on null therefore keeps
          // total from being decremented twice for one image.
          MyApp._mImageLoader().get(pic, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              // A failed image still counts down, so sharing can go ahead with the remaining
              // images.
              total--;
              if (total == 0) {
                shareAction();
              }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
              Bitmap bitmap = response.getBitmap();
              if (bitmap == null || bitmap.isRecycled()) {
                return;
              }

              // Same naming scheme as the copy_tkl path, so a saved image is recognised in
              // downloadFiles; rewriting the same URL overwrites the same file.
              String pname = "sharePic" + pic.hashCode() + ".png";

              Log.e("pname", "pname:" + pname);
              if (!tempFiles.contains(pname)) {
                tempFiles.add(pname);
              }

              File file = new File(Utils.filePath(), pname);
              // If the write fails, no URI is added, but the count still drops below.
              boolean succ = BitmapUtils.toFile2(bitmap, file);
              if (succ) {
                scanMedia(file);

                Uri localUri = ResUtils.formatFileToUri(file);
                if (!listLoadedShareUris.contains(localUri)) {
                  listLoadedShareUris.add(localUri);
                }
              }
              total--;
              if (total == 0) {
                shareAction();
              }
            }
          });
        }

      }
    }

  }

  public int total = 0;
  //所有要分享的图片路径
  ArrayList<Uri> listLoadedShareUris = new ArrayList<>();
  //临时图片，需要分享后删除
  ArrayList<String> tempFiles = new ArrayList<>();
  /**
   * File names the user chose to save; both cleanup paths skip these.
   */
  ArrayList<String> downloadFiles = new ArrayList<>();

  /**
   * An empty URI list shows a toast. One URI is sent with ACTION_SEND and a single EXTRA_STREAM;
   * several are sent with ACTION_SEND_MULTIPLE and the whole list.
   */
  public void shareAction() {

    if (isDownload) {
      MyToast.Toast("保存成功");
      return;
    }

    if (listLoadedShareUris.size() == 0) {
      MyToast.Toast("未选择分享图片");
      return;
    }

    Intent intent = new Intent();
    if (listLoadedShareUris.size() == 1) {
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, listLoadedShareUris.get(0));
    } else {
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_SEND_MULTIPLE);
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listLoadedShareUris);
    }
    // This request code is matched in onActivityResult to start cleanup.
    startActivityForResult(Intent.createChooser(intent, "选择分享方式"), 20202020);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cleanup runs whatever the result code; scanning after delete lets the media scanner see that
    // the file is gone.
    if (requestCode == 20202020) {
      Log.e("onActivityResult","onActivityResult:"+resultCode);
      for (int i = 0; i < tempFiles.size(); i++) {
        String pname = tempFiles.get(i);
        if (!downloadFiles.contains(pname)) {
          File file = new File(Utils.filePath(), pname);
          if (file.exists()) {
            file.delete();
            scanMedia(file);
          }
        }
      }
    }
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Hands the result to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
    // on this activity.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    // Reruns the interrupted action with isDownload unchanged.
    saveBitmap2();
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {

  }

  @Override
  protected void onDestroy() {

    // The index-0 image file is removed unless the user saved it.
    if (!downloadFiles.contains(SHARE_PIC_PATH)) {
      File file = new File(Utils.filePath(), SHARE_PIC_PATH);
      if (file.exists()) {
        file.delete();
        scanMedia(file);
      }
    }

    for (int i = 0; i < tempFiles.size(); i++) {
      String pname = tempFiles.get(i);
      if (!downloadFiles.contains(pname)) {
        File file = new File(Utils.filePath(), pname);
        if (file.exists()) {
          file.delete();
          scanMedia(file);
        }
      }
    }

    super.onDestroy();
  }


  /**
   * Broadcasts a media scan request for one file, used after both writes and deletes.
   */
  private void scanMedia(File file) {
    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    // The scanner reads file URIs only, on every API level; its broadcast may carry one out of
    // the app.
    Uri localUri = Uri.fromFile(file);
    Log.e("localUri", "localUri:" + localUri);
    scanIntent.setData(localUri);
    this.sendBroadcast(scanIntent);
  }

}
