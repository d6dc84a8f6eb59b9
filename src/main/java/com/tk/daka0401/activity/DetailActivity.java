/*
 * Shows one product's detail page. It starts from the JSON passed in the launching intent, then
 * asks the server chosen by isPdd for fresh info, favorite state and images, and redraws through
 * configContent and showBanners. The isPdd value, from the intent or else the item's is_pdd, picks
 * the detail and share endpoints, the WebView page, the price label and where the buy and share
 * buttons lead. Two timers post to one main-thread Handler: one advances the banner pager and the
 * other re-measures the WebView so the ScrollView shows it at full height. Buy, share, favorite
 * and shop actions open Reg2Activity with request code CODE when there is no access token, and any
 * return with CODE calls infoApi again.
 */
package com.tk.daka0401.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.CustomDialog;
import com.tk.daka0401.utils.JumpUtils;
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

public class DetailActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    protected ViewPager bannersViewPager;
    protected TextView titleTv;
    protected TextView priceTv;
    protected TextView zhuanTv;
    protected TextView volumeTv;
    protected LinearLayout indicators;
    protected TextView favorite2Btn;
    protected TextView buyBtn;
    protected TextView shareBtn;
    protected View to_top_btn;
    protected TextView desc_tv;

    /**
     * Pages for the banner ViewPager, rebuilt from small_images by showBanners; the adapter hands
     * out these same View objects, so a view can still be attached to the pager when the adapter
     * is set again.
     */
    protected ArrayList<View> bannerViews = new ArrayList<>();
    protected JSONArray list = new JSONArray();

    /**
     * Request code for every screen started for result here; any result carrying it makes
     * onActivityResult reload the page through infoApi.
     */
    private static final int CODE = 27800;

    /**
     * Main-thread handler that both TimerTasks post through, since Timer threads must not touch
     * views.
     */
    protected Handler handler;
    protected TimerTask task;
    protected Timer timer;
    protected TimerTask task2;
    protected Timer timer2;

    protected WebView contentWebView;
    protected BannersAdapter bannersAdapter;

    protected ScrollView scrollView;

    protected Handler mHandler;

    /**
     * Banner image URLs; never null after onCreate, and infoApi empties and refills this same
     * array in place rather than replacing it.
     */
    protected JSONArray small_images;
    /**
     * Product JSON, first from the intent and later replaced by the info object from infoApi;
     * configContent reads it and openShareActivity sends it whole to ShareActivity.
     */
    protected JSONObject item;
    /**
     * Optional server texts for the commission line and its dialog; while null, a text built from
     * expect and endprice is shown instead.
     */
    protected JSONObject notice;
    protected String tb_id;
    /**
     * Detail and share endpoints, picked once in onCreate from isPdd.
     */
    protected String api;
    protected String api_share;

    protected String taobaoUrl;
    /**
     * Holds the share response's expect only on the isPdd 0 branch of shareAction; configContent
     * uses its own local expect read from item.
     */
    protected int expect;
    /**
     * Platform code that selects endpoints, the WebView page, labels and button behavior
     * throughout the activity.
     */
    protected int isPdd;

    /**
     * Share response fields kept until openShareActivity bundles them; they keep the values from
     * the last successful share call.
     */
    protected String shibboleth;
    protected String invite_url;
    protected String share_content;
    protected JSONArray share_images;
    protected String share_link;

    protected TextView couponTv;
    protected View couponView;
    protected TextView sellerTv;
    protected View seller_box;
    protected TextView endpriceTv;

    /**
     * Links from the share response for non-zero isPdd; pdd_wx_url is only filled for isPdd 1, 3
     * and 4.
     */
    protected String pdd_share_url;
    protected String pdd_app_url;
    protected String pdd_wx_url;

    protected View videoBtn;

    protected View backBtn;
    protected View desc_box;

    /**
     * One dot per banner image, built by tag_init and kept in step with the current page by
     * onPageSelected.
     */
    protected View[] indicatorViews;

    /**
     * Last height applied to the WebView; starting at -1 means the first measured height, which is
     * never negative, always gets applied.
     */
    protected int measuredHeight;

    /**
     * Runs every second from task2. measure(0, 0) passes unspecified specs, so the WebView reports
     * its full content height; layout params are reset only when that height changes, e.g. from 0
     * while loading to 4200 once rendered, so most ticks cause no relayout.
     */
    protected void introRefresh(){
        contentWebView.measure(0, 0);
        int height = contentWebView.getMeasuredHeight();
        if(height != measuredHeight){
            measuredHeight = height;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentWebView.getLayoutParams();
            lp.width = MyApp.width;
            lp.height = height;
            contentWebView.setLayoutParams(lp);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        measuredHeight = -1;

        setContentView(R.layout.activity_detail);

        Intent intent = getIntent();
        // The item arrives as a JSON string; a parse failure leaves item null and the page waits
        // for infoApi.
        String itemString = intent.getStringExtra("data");
        isPdd = intent.getIntExtra("isPdd", 0);
        if (itemString != null){
            try {
                item = new JSONObject(itemString);
            } catch (JSONException e) {
            }
        }
        // An explicit tb_id extra wins; the item's tb_id is only the fallback when the extra is
        // empty.
        tb_id = intent.getStringExtra("tb_id");
        if (TextUtils.isEmpty(tb_id) && item != null){
            tb_id = item.optString("tb_id");
        }

        if (item != null){
            // The intent's isPdd wins unless it is 0, in which case the item's is_pdd decides.
            if (isPdd == 0) {
                isPdd = item.optInt("is_pdd", 0);
            }
            small_images = item.optJSONArray("small_images");

            // The images are taken out of item and kept only in small_images, which drives the
            // banners and is sent to ShareActivity as a separate extra.
            item.remove("small_images");
        }
        if (small_images == null){
            small_images = new JSONArray();
        }

        // Any isPdd outside 1 to 4 falls through to the default detail and share endpoints.
        if (isPdd == 4){
            api = "https://goods.example/api/sn/detail";
            api_share = "https://goods.example/api/sn/share";
        }else if (isPdd == 3){
            api = "https://goods.example/api/wph/detail";
            api_share = "https://goods.example/api/wph/share";
        }else if (isPdd == 2){
            api = "https://goods.example/api/jd/detail";
            api_share = "https://goods.example/api/jd/share";
        }else if (isPdd == 1){
            api = "https://goods.example/api/pdd/detail";
            api_share = "https://goods.example/api/pdd/share";
        }else{
            api = "https://goods.example/api/index/goodsinfo";
            api_share = "https://goods.example/api/index/share";
        }
        // initView must run after isPdd and tb_id are settled because it picks the WebView page
        // and a label from them; configContent then shows the intent's item at once while the
        // infoApi request is still in flight.
        initView();

        infoApi();
        configContent();

        handler = new Handler();
        // Timer threads cannot touch views, so each task only posts its work to the main-thread
        // handler.
        task = new TimerTask() {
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
        task2 = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        introRefresh();
                    }
                });
            }
        };

        if (timer == null) {
            timer = new Timer();
            // Banners advance every 3.5 seconds, starting after a first 3.5 second delay.
            timer.schedule(task, 3500, 3500);
        }
        if (timer2 == null) {
            timer2 = new Timer();
            // The WebView height is checked immediately and then every second until onDestroy.
            timer2.schedule(task2, 0, 1000);
        }
        // Banners are built from the intent's images first; infoApi rebuilds them only if its
        // response carries a non-empty image list.
        showBanners();
    }

    @Override
    protected void onDestroy() {
        // The banner and WebView height timers run on their own threads until cancelled.
        timer.cancel();
        timer2.cancel();
        super.onDestroy();
    }

    /**
     * Finds the views, routes their clicks to onClick, sets up the description WebView and makes
     * the banner pager square. Reads isPdd and tb_id, so it must run after onCreate has fixed
     * them.
     */
    protected void initView(){

        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        favorite2Btn = findViewById(R.id.favorite2Btn);
        favorite2Btn.setOnClickListener(this);

        buyBtn = findViewById(R.id.buyBtn);
        buyBtn.setOnClickListener(this);

        to_top_btn = findViewById(R.id.to_top_btn);
        to_top_btn.setOnClickListener(this);
        shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);
        scrollView = findViewById(R.id.scrollView);
        // The scroll listener is only attached from API 23; below that the to-top button is never
        // toggled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The button appears once the page is scrolled past twice the screen height
                    // kept in MyApp, e.g. beyond 3840 pixels when that height is 1920.
                    if (scrollY > MyApp.height * 2){
                        to_top_btn.setVisibility(View.VISIBLE);
                    }else{
                        to_top_btn.setVisibility(View.GONE);
                    }
                }
            });
        }
        bannersViewPager = findViewById(R.id.banners);
        zhuanTv = findViewById(R.id.zhuanTv);
        View zhuan_box = findViewById(R.id.zhuan_box);
        zhuan_box.setOnClickListener(this);
        indicators = findViewById(R.id.indicators);

        videoBtn = findViewById(R.id.video);
        videoBtn.setOnClickListener(this);

        couponView = findViewById(R.id.couponView);
        titleTv = findViewById(R.id.title);
        sellerTv = findViewById(R.id.seller);
        seller_box = findViewById(R.id.seller_box);
        seller_box.setOnClickListener(this);

        endpriceTv = findViewById(R.id.endprice);
        priceTv = findViewById(R.id.price);
        volumeTv = findViewById(R.id.volume);
        couponTv = findViewById(R.id.coupon);

        desc_box = findViewById(R.id.desc_box);
        desc_tv = findViewById(R.id.desc_tv);
        // Only isPdd 2 relabels the shop row, to a same-shop-items label; others keep the layout's
        // text.
        if (isPdd == 2){
            ((TextView) findViewById(R.id.to_shop_tv)).setText("同店商品");
        }
        View desc_cp = findViewById(R.id.desc_cp);
        desc_cp.setOnClickListener(this);

        contentWebView = findViewById(R.id.contentWebView);

        // The WebView's own scrolling is turned off so the outer ScrollView moves the description
        // together with the rest of the page, while introRefresh sizes it to its full height.
        contentWebView.setVerticalScrollBarEnabled(false);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.setScrollContainer(false);

        contentWebView.getSettings().setJavaScriptEnabled(true);//设置WebView属性，能够执行Javascript脚本
        contentWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//设置是否允许 JavaScript 打开新窗口
        contentWebView.getSettings().setGeolocationEnabled(true);
        contentWebView.getSettings().setAllowContentAccess(true);

        contentWebView.getSettings().setDomStorageEnabled(true);//是否应该在 WebView 中启用 DOM 存储 API
        contentWebView.getSettings().setAppCacheMaxSize(1024*1024*128);//编号为UID的应用程序缓存API的最大尺寸 总和不能超过这个尺寸
        String appCachePath = getApplication().getCacheDir().getAbsolutePath();
        contentWebView.getSettings().setAppCachePath(appCachePath);//设置Application Caches缓存目录
        contentWebView.getSettings().setAppCacheEnabled(true);//是否应该启用 Application Caches 缓存 API。默认为 false。
        contentWebView.getSettings().setAllowFileAccess(true);//是否允许访问文件系统。默认为 true。
        contentWebView.getSettings().setAllowFileAccessFromFileURLs(false);//是否允许使用“file:”方案的 URL 上下文从其他网址访问内容
        contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);//默认为 false。
        contentWebView.getSettings().setDatabaseEnabled(true);//是否应该在WebView中启用数据库API的存储

        contentWebView.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放 仅当wide viewport 设置开启时才起作用
        contentWebView.getSettings().setLoadWithOverviewMode(true);//缩放至屏幕的大小

        // Android Lollipop 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // MIXED_CONTENT_COMPATIBILITY_MODE = 2: 兼容模式在这种模式下，系统将尝试兼容尽可能多的配置，以模仿桌面Web浏览器的行为。某些不安全的内容可能是允许的，是否允许特定内容取决于具体设备、版本和配置
        }

        // Links followed inside the page: http and https targets load in this same WebView,
        // anything else is dropped, since true is returned in both cases.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e("shouldOverrideUrl", "shouldOverrideUrlLoading:" + url);
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }
            @Override //证书验证错误处理
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }
        });

        // For isPdd 0 the length of tb_id chooses the page: more than 5 characters loads the item
        // description page, 5 or fewer an activity page. isPdd 1, and isPdd 0 with an empty tb_id,
        // load nothing.
        if (isPdd == 0 && !TextUtils.isEmpty(tb_id) && tb_id.length() > 5){
            contentWebView.loadUrl("https://mdetail.tmall.com/templates/pages/desc?id="+tb_id);
        }else if (isPdd == 0 && !TextUtils.isEmpty(tb_id) && tb_id.length() <= 5){
            contentWebView.loadUrl("https://goods.example/index/sh/activity?id="+tb_id);
        }else if (isPdd == 2){
            contentWebView.loadUrl("https://goods.example/index/sh/jddetail?sku="+tb_id);
        }else if (isPdd == 3){
            contentWebView.loadUrl("https://goods.example/index/sh/wphdetail?sku="+tb_id);
        }else if (isPdd == 4){
            contentWebView.loadUrl("https://goods.example/index/sh/sndetail?sku="+tb_id);
        }

        // The banner box is made square, both sides equal to the screen width.
        RelativeLayout bannerView = findViewById(R.id.bannerBox);
        LinearLayout.LayoutParams bannerViewParams = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
        bannerViewParams.width = MyApp.width;
        bannerViewParams.height = MyApp.width;
        bannerView.setLayoutParams(bannerViewParams);


        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        // Removing before adding keeps the listener registered only once even if initView runs
        // again.
        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Fetches the detail for tb_id from the endpoint picked by isPdd and applies it: favorite
     * button state, replacement item and notice, a redraw of the text, and new banners when images
     * came back.
     */
    protected void infoApi(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("tb_id", tb_id);
        contentValues.put("favorite", 1);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(api, contentValues, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject jsonObject) {
                // Only code 200 is applied; any other code shows the server message and leaves the
                // page as it was.
                if (code == 200){

                    int isfavorite = jsonObject.optInt("isfavorite");
                    // isfavorite -1 disables the button; 1 marks it selected, which onClick reads
                    // to choose between removing and adding; any other value shows it unselected.
                    if (isfavorite == -1){
                        favorite2Btn.setText("不支持");
                        favorite2Btn.setEnabled(false);
                        favorite2Btn.setSelected(false);
                    }else if (isfavorite == 1){
                        favorite2Btn.setText("已收藏");
                        favorite2Btn.setEnabled(true);
                        favorite2Btn.setSelected(true);
                    }else{
                        favorite2Btn.setText("收藏商品");
                        favorite2Btn.setEnabled(true);
                        favorite2Btn.setSelected(false);
                    }

                    JSONObject info = jsonObject.optJSONObject("info");
                    // A missing info or notice keeps the previous object, so a response without
                    // them still redraws with the intent's item.
                    if (info != null){
                        item = info;
                    }
                    JSONObject noticeObject = jsonObject.optJSONObject("notice");
                    if (noticeObject != null){
                        notice = noticeObject;
                    }
                    configContent();

                    JSONArray small_images = jsonObject.optJSONArray("small_images");
                    // An empty or absent image list keeps the current banners; otherwise the
                    // shared array is cleared and refilled before the rebuild.
                    if (small_images != null && small_images.length() > 0){
                        Utils.clearJSONArray(DetailActivity.this.small_images);
                        Utils.appendJSONArray(small_images, DetailActivity.this.small_images);
                        showBanners();
                    }
                }else{
                    MyToast.Toast(message);
                }
            }
        });
    }

    /**
     * Fills the text views and button labels from item and notice. Returns early while item is
     * null, so nothing changes until the intent or infoApi provides one; it runs again after each
     * infoApi success.
     */
    protected void configContent(){

        if (item == null){
            return;
        }
        String ori_title = item.optString("ori_title");
        // ori_title takes precedence over title whenever it is non-empty.
        String title = TextUtils.isEmpty(ori_title) ? item.optString("title") : ori_title;

        // The leading space is a placeholder that the icon ImageSpan covers at index 0 to 1.
        SpannableString ss = new SpannableString(" "+title);

        // The icon follows the item's own is_pdd, not the field isPdd; the checks run in order so
        // a later match overrides, and is_tmall 1 beats all of them.
        int type = R.mipmap.taobao2;
        if (item.optInt("is_pdd", 0) == 4){
            type = R.mipmap.sn2;
        }
        if (item.optInt("is_pdd", 0) == 3){
            type = R.mipmap.wph2;
        }
        if (item.optInt("is_pdd", 0) == 2){
            type = R.mipmap.jd2;
        }
        if (item.optInt("is_pdd", 0) == 1){
            type = R.mipmap.pdd2;
        }
        if (item.optInt("is_tmall", 0) == 1){
            type = R.mipmap.tmail2;
        }
        Drawable iconDrawable = MyApp.context().getResources().getDrawable(type);
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());

        ImageSpan span = new ImageSpan(iconDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
        ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(ss);

        // A non-empty note replaces the volume line and turns it red; otherwise isPdd 2 shows
        // volume under a comment-count label and all others under a monthly-sales label.
        if (!TextUtils.isEmpty(item.optString("note"))){
            volumeTv.setTextColor(Color.parseColor("#FF2020"));
            volumeTv.setText(item.optString("note"));
        }else{
            if (isPdd == 2){
                volumeTv.setText("评论数 "+item.optString("volume"));
            }else{
                volumeTv.setText("月销量 "+item.optString("volume"));
            }
        }

        int price = item.optInt("price");
        int endprice = item.optInt("endprice");
        endpriceTv.setText("¥"+ Utils.convertMax2Point(endprice));

        // The original price line is shown only when price and endprice differ.
        if (price == endprice){
            priceTv.setVisibility(View.GONE);
        }else{
            priceTv.setVisibility(View.VISIBLE);
        }

        // The price label prefix follows the field isPdd, which can differ from the icon chosen
        // above from is_pdd.
        if (isPdd == 4){
            priceTv.setText("苏宁售价 ¥"+Utils.convertMax2Point(price));
        }else if (isPdd == 3){
            priceTv.setText("唯品会售价 ¥"+Utils.convertMax2Point(price));
        }else if (isPdd == 2){
            priceTv.setText("京东售价 ¥"+Utils.convertMax2Point(price));
        }else if (isPdd == 1){
            priceTv.setText("拼多多售价 ¥"+Utils.convertMax2Point(price));
        }else{
            priceTv.setText("淘宝售价 ¥"+Utils.convertMax2Point(price));
        }

        int couponVal = item.optInt("coupon_value");
        // The coupon row shows only for a positive coupon_value; 0 or a missing key hides it.
        if (couponVal > 0){
            couponTv.setText(Utils.convertMax2Point(couponVal)+"元");
            couponView.setVisibility(View.VISIBLE);
        }else{
            couponView.setVisibility(View.GONE);
        }

        // The video URL is stored as the button's tag, where onClick reads it to start
        // VideoActivity.
        if (TextUtils.isEmpty(item.optString("video_url"))){
            videoBtn.setVisibility(View.GONE);
        }else{
            videoBtn.setVisibility(View.VISIBLE);
            videoBtn.setTag(item.optString("video_url"));
        }

        String show_fx = item.optString("show_fx");

        // This local expect comes from item and shadows the field that shareAction sets.
        int expect = item.optInt("expect");
        // Server-supplied show_fx and show_xd replace the default share and buy labels built from
        // expect.
        if (TextUtils.isEmpty(show_fx)){
            shareBtn.setText("分享赚¥" + Utils.convert2Point(expect));
        }else {
            shareBtn.setText(show_fx);
        }

        String show_xd = item.optString("show_xd");
        if (TextUtils.isEmpty(show_xd)){
            buyBtn.setText("下单返¥" + Utils.convert2Point(expect));
        }else {
            buyBtn.setText(show_xd);
        }

        String expectStr = Utils.convert2Point(expect);
        // The ratio is expect times 10000 over endprice before formatting, e.g. expect 150 and
        // endprice 3000 give 500.0.
        String scaleStr = Utils.convert3Point((double)expect*10000 / endprice);
        // When expect is at least endprice both strings become xx; this also covers endprice 0
        // with a non-negative expect, where the double division above gives infinity or NaN rather
        // than throwing.
        if (expect >= endprice){
            scaleStr = "xx";
            expectStr = "xx";
        }

        // A server notice replaces the computed commission text entirely.
        if (notice != null){
            zhuanTv.setText(notice.optString("notice"));
        }else{
            zhuanTv.setText("该商品佣金比例为"+scaleStr+"%（预估为"+expectStr+"元）");
        }

        String desc_txt = item.optString("guide_article");

        // Android's optString can return the text null for a JSON null, so that literal counts as
        // empty; guide_article is preferred and desc_txt is the fallback.
        if (TextUtils.isEmpty(desc_txt) || desc_txt.equals("null")){
            desc_txt = item.optString("desc_txt");
        }

        // The description box is only ever made visible here, never hidden again.
        if (!TextUtils.isEmpty(desc_txt) && !desc_txt.equals("null") && desc_box != null && desc_tv != null){
            desc_box.setVisibility(View.VISIBLE);
            desc_tv.setText(desc_txt);
        }

        // The seller row needs both shop_id and seller to be non-empty.
        if (!TextUtils.isEmpty(item.optString("shop_id")) && !TextUtils.isEmpty(item.optString("seller"))){
            sellerTv.setText(item.optString("seller"));
            seller_box.setVisibility(View.VISIBLE);
        }else {
            seller_box.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.desc_cp:
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                //创建ClipData对象
                if (cm != null){
                    // Copies the description as plain text; appending an empty string turns the
                    // CharSequence into a String.
                    ClipData clipData = ClipData.newPlainText("推荐理由", desc_tv.getText()+"");
                    //添加ClipData对象到剪切板中
                    cm.setPrimaryClip(clipData);
                    MyToast.Toast("复制成功");
                }else{
                    MyToast.Toast("复制失败");
                }
                break;
            case R.id.seller_box:
                // isPdd 1 and 2 open the shop list in List2Activity with no token check; others
                // need a token, and with one only isPdd 0 goes on to shoplinkAction, so isPdd 3
                // and 4 do nothing here.
                if (isPdd == 1 || isPdd == 2){
                    Intent intent = new Intent(this, List2Activity.class);
                    intent.putExtra("shop_id", item.optString("shop_id"));
                    intent.putExtra("seller", item.optString("seller"));
                    intent.putExtra("isPdd",isPdd);
                    startActivityForResult(intent, CODE);
                }else{
                    if(TextUtils.isEmpty(NetUtils.accesstoken())){
                        Intent intent =new Intent(this, Reg2Activity.class);
                        startActivityForResult(intent, CODE);
                    }else{
                        if (isPdd == 0){
                            shoplinkAction();
                        }
                    }
                }
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.video:
                // The tag is only set when video_url is non-empty, so a null tag means there is no
                // video.
                if (view.getTag() != null){
                    Intent intent = new Intent(this, VideoActivity.class);
                    intent.putExtra("video", view.getTag().toString());
                    startActivity(intent);
                }
                break;
            case R.id.buyBtn:
                // Buy and share take the same request path; true asks for the buy flow, false for
                // the share flow.
                shareAction(true);
                break;
            case R.id.to_top_btn:
                scrollView.smoothScrollTo(0, 0);
                break;
            case R.id.zhuan_box:
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                // The dialog uses the server's notice texts when a notice was received, otherwise
                // a fixed note that the commission is only an estimate.
                if (notice != null) {
                    builder.setTitle(notice.optString("window_title"))
                            .setMessage(notice.optString("window_content"));
                }else{
                    builder.setTitle("说明")
                            .setMessage("此处仅为预估，实际佣金以实际结算为准，与实际付款金额有关，不要使用淘宝红包付款");
                }
                builder.setPositiveButton("确认",null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            case R.id.shareBtn:
                shareAction(false);
                break;
            case R.id.favorite2Btn:
                // Selected means favorited, so a click sends -1 to remove and otherwise 1 to add;
                // the response, not the click, sets the final state.
                if (view.isSelected()){
                    favoriteApi(-1);
                }else{
                    favoriteApi(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server for a shop link by shop_id. A non-empty oauth in the response shows a dialog
     * whose button opens that authorization; otherwise the link opens in Web2Activity titled with
     * the seller name. Code 1004 opens Reg2Activity and other failures show the message.
     */
    private void shoplinkAction(){

        if (TextUtils.isEmpty(NetUtils.accesstoken())){
            startActivityForResult(new Intent(this, Reg2Activity.class), CODE);
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("shop_id", item.optString("shop_id"));
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://goods.example/api/index/shoplink", contentValues, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {

                // The callback can arrive after the activity has closed; dialogs and intents are
                // skipped then.
                if (isFinishing() || isDestroyed()){
                    return;
                }

                if (code == 200){
                    final String oauth = data.optString("oauth");
                    String oauth_Title = data.optString("oauth_Title");
                    String oauth_Message = data.optString("oauth_Message");
                    String oauth_Button = data.optString("oauth_Button");
                    if (!TextUtils.isEmpty(oauth)) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(DetailActivity.this);
                        builder.setTitle(oauth_Title)
                                .setMessage(oauth_Message);
                        builder.setNegativeButton(oauth_Button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // State is checked again at click time because the dialog
                                        // can still be up while the activity is finishing.
                                        if (!isFinishing() && !isDestroyed()){
                                            Utils.openTaobaoAuth(DetailActivity.this, oauth);
                                        }
                                        dialog.cancel();
                                    }
                                });
                        builder.setNeutralButton("",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }else{
                        Intent intent = new Intent(DetailActivity.this, Web2Activity.class);
                        intent.putExtra("url", data.optString("link"));
                        intent.putExtra("title", item.optString("seller"));
                        startActivity(intent);
                    }
                }else if (code == 1004){
                    Intent intent =new Intent(DetailActivity.this, Reg2Activity.class);
                    startActivityForResult(intent, CODE);
                }else{
                    MyToast.Toast(message);
                }
            }
        });
    }

    /**
     * Requests buy or share data for tb_id from api_share, sending xd=1 when toTaobao is true and
     * fx=1 otherwise. On success it either shows an authorization dialog, leaves for the
     * platform's app to buy, or opens ShareActivity, storing the response fields that
     * openShareActivity reads.
     */
    private void shareAction(final boolean toTaobao){
        if (item == null){
            return;
        }

        // Without an access token Reg2Activity opens instead; coming back reloads the page through
        // onActivityResult, and the user taps again.
        if (TextUtils.isEmpty(NetUtils.accesstoken())){
            startActivityForResult(new Intent(this, Reg2Activity.class), CODE);
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("tb_id", tb_id);
        // item was already checked for null above, so the title is always sent.
        if (item != null){
            contentValues.put("title", item.optString("title"));
        }
        if (!toTaobao){
            contentValues.put("fx", 1);
        }else{
            contentValues.put("xd", 1);
        }

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(api_share, contentValues, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {

                // A null data object ends the callback silently, even for error codes, so no
                // message is shown then.
                if (isFinishing() || isDestroyed() || data == null){
                    return;
                }
                if (code == 200){
                    invite_url = data.optString("invite_url");
                    share_content = data.optString("share_content");
                    share_images = data.optJSONArray("list");
                    final String oauth = data.optString("oauth");
                    final String oauth_Button = data.optString("oauth_Button");

                    // Either key brings up the dialog, but its button only acts when oauth itself
                    // is non-empty; otherwise it just closes.
                    if (!TextUtils.isEmpty(oauth) || !TextUtils.isEmpty(oauth_Button)) {
                        String oauth_Title = data.optString("oauth_Title");
                        String oauth_Message = data.optString("oauth_Message");
                        CustomDialog.Builder builder = new CustomDialog.Builder(DetailActivity.this);
                        builder.setTitle(oauth_Title)
                                .setMessage(oauth_Message);
                        builder.setNegativeButton(oauth_Button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!TextUtils.isEmpty(oauth) && !isFinishing() && !isDestroyed()) {
                                            // isPdd 0 opens the authorization through
                                            // Utils.openTaobaoAuth, isPdd 2 passes its own type
                                            // string to JumpUtils.jump2, and every other value
                                            // passes an empty one.
                                            if (isPdd == 0){
                                                Utils.openTaobaoAuth(DetailActivity.this, oauth);
                                            }else if (isPdd == 2){
                                                JumpUtils.jump2(DetailActivity.this, oauth, "jd", oauth);
                                            }else{
                                                JumpUtils.jump2(DetailActivity.this, oauth,"", oauth);
                                            }
                                        }
                                        dialog.cancel();
                                    }
                                });
                        builder.setNeutralButton("",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }else{
                        // isPdd 2 keeps url and app_url and buys through Utils.openJd with the app
                        // link.
                        if (isPdd == 2){
                            pdd_share_url = data.optString("url");
                            pdd_app_url = data.optString("app_url");
                            if (toTaobao){
                                Utils.openJd(DetailActivity.this, pdd_app_url);
                            }else {
                                openShareActivity();
                            }
                        }else if (isPdd == 1 || isPdd == 3 || isPdd == 4){
                            pdd_share_url = data.optString("url");
                            pdd_app_url = data.optString("app_url");
                            pdd_wx_url = data.optString("wx_url");
                            if (toTaobao){
                                JumpUtils.jump2(DetailActivity.this, pdd_wx_url, "pdd", pdd_app_url);
                            }else {
                                openShareActivity();
                            }
                        }else{
                            taobaoUrl = data.optString("url");
                            expect = data.optInt("expect");
                            shibboleth = data.optString("shibboleth_info");
                            share_link = data.optString("share_link");
                            if (toTaobao){
                                Utils.openTaobao(DetailActivity.this, taobaoUrl);
                            }else {
                                openShareActivity();
                            }
                        }
                    }
                }else if (code == 1004){
                    Intent intent =new Intent(DetailActivity.this, Reg2Activity.class);
                    startActivityForResult(intent, CODE);
                }else{
                    MyToast.Toast(message);
                }
            }
        });
    }

    /**
     * Bundles the stored share fields, a combined image list and item into an intent for
     * ShareActivity. It needs external storage write access first; when missing it requests it
     * with code 155 and returns, and onPermissionsGranted calls it again.
     */
    private void openShareActivity(){
        if (item == null){
            return;
        }
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)){
            EasyPermissions.requestPermissions(this, "图片素材需要访问您的存储卡", 155, perms);
            return;
        }
        Intent intent = new Intent(this, ShareActivity.class);
        // isPdd above 0 sends only pdd_share_url as the link; otherwise shibboleth and share_link
        // are sent.
        if(isPdd>0){
           intent.putExtra("share_link", pdd_share_url);
        }else {
            intent.putExtra("shibboleth", shibboleth);
            intent.putExtra("share_link", share_link);
        }
        intent.putExtra("invite_url", invite_url);
        intent.putExtra("share_content", share_content);
        intent.putExtra("isPdd", isPdd);
        // Share images come first, then banner images, e.g. 2 share URLs and 3 banner URLs give 5
        // entries in that order; the list travels as a JSON string.
        JSONArray jsonArray = new JSONArray();
        if (share_images != null){
            for (int i = 0; i < share_images.length(); i++) {
                jsonArray.put(share_images.optString(i));
            }
        }
        if (small_images != null){
            for (int i = 0; i < small_images.length(); i++) {
                jsonArray.put(small_images.optString(i));
            }
        }
        intent.putExtra("small_images", jsonArray.toString());

        // For isPdd 0 the expect from the last share response is written into item before it is
        // serialized; the field starts at 0, so this happens unless a negative value was received,
        // and a JSON error is ignored.
        if (isPdd == 0 && expect >= 0){
            try {
                item.put("expect", expect);
            }catch (Exception e){
            }
        }
        // item is the live object, so the expect written above stays in it for later redraws and
        // shares.
        intent.putExtra("item", item.toString());
        startActivity(intent);
    }

    /**
     * Sends 1 to add or -1 to remove the favorite for tb_id and isPdd, then sets the button from
     * the response's favorite value; non-200 responses change nothing and show no message.
     */
    private void favoriteApi(final int favorite){

        if (TextUtils.isEmpty(NetUtils.accesstoken())){
            startActivityForResult(new Intent(this, Reg2Activity.class), CODE);
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("tb_id", tb_id);

        contentValues.put("favorite", favorite);
        contentValues.put("is_pdd", isPdd);

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://goods.example/api/index/favorite", contentValues, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                if (code == 200){
                    if (data.optInt("favorite") == 1){
                        favorite2Btn.setSelected(true);
                        favorite2Btn.setText("已收藏");
                    }else{
                        favorite2Btn.setSelected(false);
                        favorite2Btn.setText("收藏商品");
                    }
                }
            }
        });
    }

    /**
     * Pager adapter over bannerViews that returns each stored View itself as the page key.
     */
    private class BannersAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            Log.e("BannersAdapter","isViewFromObject:"+view.toString()+","+o.toString());
            // Pages are matched by View instance, the same object instantiateItem returns.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.e("BannersAdapter","destroyItem:"+position);
            // The size check covers positions past the end, which occur when bannerViews is
            // cleared and rebuilt shorter while the pager still holds older pages.
            if (bannerViews.size() > position) {
                container.removeView(bannerViews.get(position));
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            Log.e("BannersAdapter","finishUpdate:"+container.toString());
            super.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            Log.e("BannersAdapter","getItemPosition");
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position){
            Log.e("BannersAdapter","getPageTitle:"+position);
            return super.getPageTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e("BannersAdapter","instantiateItem:"+position);
            View view = bannerViews.get(position);
            // showBanners can hand the same View objects out again after resetting the adapter;
            // adding a view that still has a parent throws, so it is detached first.
            if (view.getParent() != null){
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }
            container.addView(view);
            return view;
        }
    }

    /**
     * Builds one NetworkImageView per URL in small_images, loaded through MyApp's image loader
     * with one placeholder for loading and errors, then resets the pager and rebuilds the dots.
     */
    private void showBanners(){
        bannerViews.clear();
        for (int i = 0; i < small_images.length(); i++) {
            NetworkImageView imageView = new NetworkImageView(this);
            imageView.setDefaultImageResId(R.mipmap.default_box);
            imageView.setErrorImageResId(R.mipmap.default_box);
            imageView.setImageUrl(small_images.optString(i), MyApp._mImageLoader());
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bannerViews.add(imageView);
        }
        // Setting the adapter again, rather than notifying a change, makes the pager drop its
        // pages and start over at the first page.
        bannersViewPager.setAdapter(bannersAdapter);
        tag_init();
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.e("OnPageChangeListener", "onPageScrolled:"+position);
        }
        @Override
        public void onPageSelected(int position) {
            Log.e("OnPageChangeListener", "onPageSelected:"+position);

            // The length check skips positions that have no dot, for example while the dot array
            // is shorter than the pages.
            if (indicatorViews != null && indicatorViews.length > position){
                indicatorViews[position].setSelected(true);
                for (int i = 0; i < indicatorViews.length; i++) {
                    if (i != position){
                        indicatorViews[i].setSelected(false);
                    }
                }
            }
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Creates one 20 by 20 pixel dot per image with the selector background, only the first
     * selected to match the pager's first page.
     */
    private void tag_init(){
        indicators.removeAllViews();
        indicatorViews = new View[small_images.length()];
        for (int i = 0; i < small_images.length(); i++) {
            indicatorViews[i] = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            layoutParams.setMargins(15, 5, 15, 5);
            indicatorViews[i].setLayoutParams(layoutParams);

            indicatorViews[i].setBackgroundResource(R.drawable.radio_selector);
            if (i == 0){
                indicatorViews[i].setSelected(true);
            }else{
                indicatorViews[i].setSelected(false);
            }
            indicators.addView(indicatorViews[i]);
        }
    }

    /**
     * Advances one page and wraps to 0 at the end, e.g. with 3 banners page 2 goes back to 0.
     */
    private void next(){
        int index = bannersViewPager.getCurrentItem() + 1;
        if (index==bannersAdapter.getCount()){
            index = 0;
        }
        bannersViewPager.setCurrentItem(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen started with CODE, Reg2Activity or List2Activity, leads to a full refresh
        // through infoApi whatever the result code.
        if (requestCode == CODE){
            infoApi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 155 is the storage request made by openShareActivity, which is retried now that access
        // is granted.
        if (requestCode == 155){
            openShareActivity();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial only repeats the storage notice; the share screen is not opened.
        MyToast.Toast("图片素材需要访问您的存储卡");
    }
}
