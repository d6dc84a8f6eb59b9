/*
 * Shows a product's detail page from a JSON item passed in the "data" extra, then asks the server
 * for fuller info and re-renders with it. configContent fills the title, prices, coupon, subsidy,
 * video button and description from the current item, and it runs both before and after the info
 * reply. A ViewPager of image banners, rebuilt by showBanners together with its dot indicators, is
 * advanced every 3.5 s by a Timer that posts to a main-thread handler. The buy and share buttons
 * call a share endpoint and store its reply in fields. The reply then either opens Taobao or, once
 * storage permission is granted, opens ShareActivity with those fields.
 */
package com.tk.daka0401.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class Detail2Activity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    protected int expect, measuredHeight;
    protected TextView volumeTv, expectTxt, titleTv, endpriceTv, priceTv, couponTv, buyBtn, shareBtn, zhuanTv, desc_tv;
    protected LinearLayout indicators;
    protected View backBtn, videoBtn, couponView, desc_box;
    protected ViewPager bannersViewPager;
    protected JSONObject item;
    protected JSONArray small_images;
    protected BannersAdapter bannersAdapter;
    /**
     * The page views the pager shows. showBanners rebuilds this list and BannersAdapter reads from
     * it, one view per entry of small_images.
     */
    protected ArrayList<View> bannerViews = new ArrayList<>();
    /**
     * One dot per banner, in the same order as bannerViews. tag_init rebuilds the array each time
     * the banners are rebuilt.
     */
    protected View[] indicatorViews;
    protected Handler mHandler;
    protected Timer timer;
    /**
     * Marks only the dot at the selected position. The length check skips positions with no
     * matching dot, for example while the dots are being rebuilt.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (indicatorViews != null && indicatorViews.length > position) {
                indicatorViews[position].setSelected(true);
                for (int i = 0; i < indicatorViews.length; i++) {
                    if (i != position) {
                        indicatorViews[i].setSelected(false);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    protected ScrollView scrollView;
    protected Handler handler;
    /**
     * The share-related fields hold the last share reply, so openShareActivity can still use them
     * after a permission round-trip.
     */
    protected String api, api_share, taobaoUrl, tb_id, shibboleth, share_link, share_content;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        measuredHeight = -1;
        setContentView(R.layout.activity_detail2);

        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        api = "https://api.shop.example/api/index/goodsinfo";
        api_share = "https://api.shop.example/api/index/tljshare";
        // A malformed extra is ignored and item stays null. The screen then waits for the info
        // reply to fill it.
        if (data != null) {
            try {
                item = new JSONObject(data);
            } catch (JSONException ignored) {
            }
        }
        tb_id = intent.getStringExtra("tb_id");
        // An explicit tb_id extra wins; otherwise the item's own tb_id is used.
        if (TextUtils.isEmpty(tb_id) && item != null) {
            tb_id = item.optString("tb_id");
        }
        if (item != null) {
            small_images = item.optJSONArray("small_images");
            // Once removed, the item no longer carries its image list; the images travel
            // separately, in the small_images extra given to ShareActivity.
            item.remove("small_images");
        }
        // Kept non-null so that showBanners, tag_init and openShareActivity can call length() and
        // toString() without checks.
        if (small_images == null) {
            small_images = new JSONArray();
        }

        // initView must run first, because configContent and showBanners write to the views it
        // looks up. infoApi only starts the request, so the extra's data is rendered straight away
        // and replaced when the reply arrives.
        initView();
        infoApi();

        configContent();

        //开启轮播
        handler = new Handler();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                });
            }
        };
        // First advance after 3.5 s, then every 3.5 s. The timer thread never touches views; it
        // posts next() to the handler.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 3500, 3500);
        }

        showBanners();
    }

    @Override
    protected void onDestroy() {
        // The banner timer runs on its own thread until cancelled.
        timer.cancel();
        super.onDestroy();
    }

    protected void initView() {
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        buyBtn = findViewById(R.id.buyBtn);
        buyBtn.setOnClickListener(this);

        shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);

        bannersViewPager = findViewById(R.id.banners);

        zhuanTv = findViewById(R.id.zhuanTv);
        findViewById(R.id.zhuan_box).setOnClickListener(this);

        indicators = findViewById(R.id.indicators);
        videoBtn = findViewById(R.id.video);
        videoBtn.setOnClickListener(this);
        couponView = findViewById(R.id.couponView);

        titleTv = findViewById(R.id.title);
        endpriceTv = findViewById(R.id.endprice);
        priceTv = findViewById(R.id.price);
        volumeTv = findViewById(R.id.volume);
        couponTv = findViewById(R.id.coupon);

        desc_box = findViewById(R.id.desc_box);
        desc_tv = findViewById(R.id.desc_tv);
        expectTxt = findViewById(R.id.expect);
        findViewById(R.id.desc_cp).setOnClickListener(this);
        scrollView = findViewById(R.id.scrollView);

        RelativeLayout banner_box = findViewById(R.id.bannerBox);
        // Makes the banner area a square as wide as MyApp.width; the cast requires the box's
        // parent to be a LinearLayout.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) banner_box.getLayoutParams();
        llp.width = MyApp.width;
        llp.height = MyApp.width;
        banner_box.setLayoutParams(llp);


        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        //防止重复添加监听器
        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    /**
     * is_recommend is always sent as 1 alongside tb_id. The reply's info object replaces item as a
     * whole rather than being merged into it.
     */
    protected void infoApi() {
        ContentValues params = new ContentValues();
        params.put("tb_id", tb_id);
        params.put("is_recommend", 1);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(api, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject response) {
                if (code == 200) {
                    JSONObject info = response.optJSONObject("info");
                    if (info != null) {
                        item = info;
                        configContent();
                    }

                    // Only a reply with a non-empty image list rebuilds the banners. It is written
                    // into the existing small_images array, so the field keeps the same object.
                    JSONArray small_images = response.optJSONArray("small_images");
                    if (small_images != null && small_images.length() > 0) {
                        Utils.clearJSONArray(Detail2Activity.this.small_images);
                        Utils.appendJSONArray(small_images, Detail2Activity.this.small_images);
                        showBanners();
                    }
                }
                else {
                    MyToast.Toast(msg);
                }
            }
        });
    }

    protected void configContent() {
        if (item == null) {
            return;
        }

        String ori_title = item.optString("ori_title");
        // A non-empty ori_title is preferred over title.
        String title = TextUtils.isEmpty(ori_title) ? item.optString("title") : ori_title;

        // The leading space is a placeholder that the ImageSpan below draws over with the platform
        // icon. For example, "Shoes" becomes " Shoes" with the icon covering character 0.
        SpannableString spannableString = new SpannableString(" " + title);
        int is_tmall = item.optInt("is_tmall", 0);
        // An is_tmall of exactly 1 picks tmail2; any other value, including a missing one, picks
        // taobao2.
        int icon_id = is_tmall == 1 ? R.mipmap.tmail2 : R.mipmap.taobao2;
        Drawable drawable = MyApp.context().getResources().getDrawable(icon_id);
        // An ImageSpan draws nothing without bounds, so the drawable is sized to its intrinsic
        // width and height.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(spannableString);


        volumeTv.setText("月销量 " + item.optString("volume"));
        priceTv.setText("淘宝价 ¥" + Utils.convertMax2Point(item.optInt("price")));
        endpriceTv.setText("¥" + Utils.convertMax2Point(item.optInt("endprice")));

        int coupon_value = item.optInt("coupon_value");
        // optInt returns 0 for a missing key, so a missing or zero coupon hides the coupon row.
        if (coupon_value > 0) {
            couponTv.setText(Utils.convertMax2Point(coupon_value) + "元");
            couponView.setVisibility(View.VISIBLE);
        }
        else {
            couponView.setVisibility(View.GONE);
        }

        expectTxt.setText("补贴：¥" + Utils.convert2Point(item.optInt("tlj")));
        if (TextUtils.isEmpty(item.optString("video_url"))) {
            videoBtn.setVisibility(View.GONE);
        }
        else {
            videoBtn.setVisibility(View.VISIBLE);
            // The URL is kept on the view so that onClick can pass it to VideoActivity; the button
            // is visible only when there is a URL.
            videoBtn.setTag(item.optString("video_url"));
        }

        // Server-supplied labels replace the default share and buy captions when present.
        String show_fx = item.optString("show_fx");
        if (TextUtils.isEmpty(show_fx)) {
            shareBtn.setText("分享收徒");
        } else {
            shareBtn.setText(show_fx);
        }

        String show_xd = item.optString("show_xd");
        if (TextUtils.isEmpty(show_xd)) {
            buyBtn.setText("下单立减");
        } else {
            buyBtn.setText(show_xd);
        }
        zhuanTv.setText("特价商品无佣金返现，此单不在订单页显示");
        
        String desc_txt = item.optString("guide_article");
        // The literal text "null" counts as absent, so guide_article falls back to desc_txt. The
        // box is only ever shown here, never hidden, so a description from the first render stays
        // visible even if the second render has none.
        if (TextUtils.isEmpty(desc_txt)||desc_txt.equals("null")) {
            desc_txt = item.optString("desc_txt");
        }
        if (!TextUtils.isEmpty(desc_txt)&& !desc_txt.equals("null")) {
            if (desc_box != null && desc_tv != null) {
                desc_box.setVisibility(View.VISIBLE);
                desc_tv.setText(desc_txt);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.buyBtn:
                shareAction(true);
                break;
            case R.id.shareBtn:
                shareAction(false);
                break;
            case R.id.zhuan_box:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("说明").setMessage("该商品为特惠商品，每个淘宝账号购买次数有数量限制，每次分享的口令使用次数有限");
                builder.setPositiveButton("确认", null);
                builder.create().show();
                break;
            case R.id.video:
                Intent video_intent = new Intent(this, VideoActivity.class);
                // The tag set in configContent is read here; the button is only visible once that
                // tag has been set.
                video_intent.putExtra("video", v.getTag().toString());
                startActivity(video_intent);
                break;
            case R.id.to_top_btn:
                scrollView.smoothScrollTo(0, 0);
                break;
            case R.id.desc_cp:
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    // Copies whatever the description view currently shows, labelled as the
                    // recommendation text.
                    ClipData clipData = ClipData.newPlainText("推荐理由", ""+desc_tv.getText().toString());
                    cm.setPrimaryClip(clipData);
                    MyToast.Toast("复制成功");
                }
                else {
                    MyToast.Toast("复制失败");
                }
                break;
        }
    }

    /**
     * xd is true for the buy button and false for the share button. The buy request adds xd=1, and
     * the reply is then used to open Taobao rather than the share screen.
     */
    private void shareAction(final boolean xd) {
        // With no access token, the request is skipped and the user is sent to Reg2Activity.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            startActivity(new Intent(this, Reg2Activity.class));
            return;
        }

        ContentValues params = new ContentValues();
        params.put("tb_id", tb_id);
        if (xd)
            params.put("xd", 1);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(api_share, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject response) {
                // The reply can arrive after the screen has closed, and starting activities or
                // toasting from a closed screen is avoided.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (code == 200) {
                    taobaoUrl = response.optString("url");
                    expect = response.optInt("expect");
                    shibboleth = response.optString("shibboleth_info");
                    share_link = response.optString("share_link");
                    share_content = response.optString("share_content");

                    if (xd) {
                        Utils.openTaobao(Detail2Activity.this, taobaoUrl);
                    } else {
                        openShareActivity();
                    }
                } else if (code == 1004) {
                    Intent intent = new Intent(Detail2Activity.this, Reg2Activity.class);
                    startActivity(intent);
                } else {
                    MyToast.Toast(msg);
                }
            }
        });
    }
    /**
     * 打开分享界面
     **/
    private void openShareActivity() {
        // Without storage permission, a request is made with code 155 and the method returns.
        // onPermissionsGranted calls it again with the same stored share fields.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, "图片素材需要访问您的存储卡", 155, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("shibboleth", shibboleth);
        intent.putExtra("share_link", share_link);
        intent.putExtra("share_content", share_content);
        intent.putExtra("isPdd", 0);
        intent.putExtra("small_images", small_images.toString());
        // Without an item (no data extra and no info in the reply) ShareActivity closes at once.
        intent.putExtra("item", item != null ? item.toString() : null);
        startActivity(intent);
    }

    /**
     * Serves the same View objects from bannerViews instead of inflating pages, so each page
     * object is the view itself.
     */
    private class BannersAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bounds check covers a pager that removes pages by old positions after
            // showBanners has shrunk the list.
            if (bannerViews.size() > position) {
                container.removeView(bannerViews.get(position));
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = bannerViews.get(position);
            // A reused view can still be attached to the pager from an earlier layout, and adding
            // a view that already has a parent throws, so it is detached first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the page view itself as its key.
            return view == object;
        }
    }

    /**
     * Builds one image view per URL in small_images, using default_box both while loading and on
     * error.
     */
    private void showBanners() {
        bannerViews.clear();
        for (int i = 0; i < small_images.length(); i++) {
            NetworkImageView networkImageView = new NetworkImageView(this);
            networkImageView.setDefaultImageResId(R.mipmap.default_box);
            networkImageView.setErrorImageResId(R.mipmap.default_box);
            networkImageView.setImageUrl(small_images.optString(i), MyApp._mImageLoader());
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.MATCH_PARENT;
            networkImageView.setLayoutParams(params);
            networkImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bannerViews.add(networkImageView);
        }
        // Setting the adapter again makes the pager drop its old pages and load from the rebuilt
        // list.
        bannersViewPager.setAdapter(bannersAdapter);

        tag_init();
    }

    private void tag_init() {
        indicators.removeAllViews();
        // The dots are sized from small_images, the same source as bannerViews, so position i of
        // the pager maps to dot i.
        indicatorViews = new View[small_images.length()];
        for (int i = 0; i < small_images.length(); i++) {
            indicatorViews[i] = new TextView(this);
            // Each dot is 20×20 pixels with 15 px side margins; only the first dot starts
            // selected.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.setMargins(15, 5, 15, 5);
            indicatorViews[i].setLayoutParams(params);
            indicatorViews[i].setBackgroundResource(R.drawable.radio_selector);
            if (i == 0) {
                indicatorViews[i].setSelected(true);
            } else {
                indicatorViews[i].setSelected(false);
            }
            indicators.addView(indicatorViews[i]);
        }
    }

    /**
     * Wraps to the first page after the last. For example, with 3 banners on page 2, index 3
     * equals the count and becomes 0.
     */
    private void next() {
        int index = bannersViewPager.getCurrentItem() + 1;
        if (index == bannersAdapter.getCount()) {
            index = 0;
        }
        bannersViewPager.setCurrentItem(index);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only the share permission request (code 155) reopens the share flow.
        if (requestCode == 155) {
            openShareActivity();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Shown for any denied request, whatever its code.
        MyToast.Toast("图片素材需要访问您的存储卡");
    }
}
