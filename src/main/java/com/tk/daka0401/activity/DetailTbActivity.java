/*
 * Shows one product's detail page: a header with a swiping image banner, title, prices, coupon,
 * commission note, description and seller row, followed by an endlessly paged list of related
 * goods in a RecyclerView. onCreate first renders whatever item JSON arrived in the intent, then
 * infoApi refreshes item, notice and the banner images from the server and re-runs configContent
 * and showBanners. A Timer posts next() to the main thread every 3.5 seconds to advance the
 * banner. Favorite, share, buy and shop actions all require an access token; without one they open
 * the login screen under CODE, and onActivityResult re-runs infoApi when that request returns.
 */
package com.tk.daka0401.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.adapter.GoodsAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.CustomDialog;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Handles its own clicks and receives storage-permission results through the EasyPermissions
 * callbacks.
 */
public class DetailTbActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    protected View backBtn;
    protected TextView favorite2Btn;
    protected TextView buyBtn;
    protected TextView shareBtn;

    protected ViewPager bannersViewPager;
    protected LinearLayout indicators;
    /**
     * Indicator dots, rebuilt by tag_init so that there is one dot per banner image.
     */
    protected View[] indicatorViews;

    protected TextView zhuanTv;

    /**
     * NetworkImageViews handed out by BannersAdapter, rebuilt on every showBanners call.
     */
    protected ArrayList<View> bannerViews = new ArrayList<>();

    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected ApiAsyncTask apiAsyncTask;
    /**
     * This same instance is handed to GoodsAdapter, so appending to it in listApi changes the
     * adapter's data directly; only the notify calls are needed afterwards.
     */
    protected JSONArray list = new JSONArray();

    /**
     * Product JSON taken from the intent and later replaced by the info object from infoApi;
     * shareAction and shoplinkAction read fields from it.
     */
    protected JSONObject item;
    /**
     * Optional server notice; when present it replaces the computed commission text and the
     * default explanation dialog.
     */
    protected JSONObject notice;
    protected String tb_id;
    /**
     * Banner image URLs kept apart from item. infoApi refills this same array in place, and
     * openShareActivity appends its entries after the share images.
     */
    protected JSONArray small_images;

    protected TextView titleTv, volumeTv, endpriceTv, priceTv, couponTv;
    protected View couponView;
    protected View videoBtn;
    protected View headerView;

    protected View desc_box;
    protected TextView desc_tv;

    protected View seller_box;
    protected TextView sellerTv;

    protected Handler mHandler;

    protected BannersAdapter bannersAdapter;

    protected Handler handler;
    protected TimerTask task;
    protected Timer timer;

    protected View to_top_btn;

    protected String taobaoUrl, invite_url, share_content, share_link;
    /**
     * Set from the share response and written back into item before ShareActivity opens;
     * configContent uses its own local of the same name, not this field.
     */
    protected int expect;
    protected String shibboleth;
    protected JSONArray share_images;

    /**
     * Request code for login screens and nested detail pages; any result under it triggers a fresh
     * infoApi.
     */
    private static final int CODE = 27800;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
        setContentView(R.layout.activity_detail_tb);
        // Either extra may be missing: tb_id falls back to the item's own tb_id, and a malformed
        // data string leaves item null, so configContent does nothing until infoApi supplies an
        // item.
        Intent intent = getIntent();
        String json = intent.getStringExtra("data");
        if (json != null) {
            try {
                item = new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }
        tb_id = intent.getStringExtra("tb_id");
        if (TextUtils.isEmpty(tb_id) && item != null) {
            tb_id = item.optString("tb_id");
        }

        // The images are moved out of item into small_images, so item carries no small_images key
        // from here on.
        if (item != null) {
            small_images = item.optJSONArray("small_images");
            item.remove("small_images");
        }
        if (small_images == null) {
            small_images = new JSONArray();
        }

        // The header must be inflated before initView, which attaches it to the adapter, and
        // before configContent, which fills its views.
        initHeaderView();
        initView();
        infoApi();
        // This first render uses only the intent data; infoApi answers asynchronously and calls
        // configContent again.
        configContent();

        handler = new Handler();
        // TimerTask runs on the Timer's background thread, so the page change is posted through
        // handler, which was created on the main thread, before next() touches the ViewPager.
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
        if (timer == null) {
            timer = new Timer();
            // First advance after 3500 ms, then every 3500 ms until onDestroy cancels the timer.
            timer.schedule(task, 3500, 3500);
        }

        // Builds the banner pages from whatever images the intent supplied, possibly none.
        showBanners();
        listApi();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops with the last adapter position visible, the next page
                    // is requested; listApi itself drops the call if a request is in flight or
                    // paging has ended.
                    if (lastVisibleItem + 1 == adapter.getItemCount()) {
                        listApi();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).
                        findLastVisibleItemPosition();
                // The back-to-top button appears once the last visible position is past 10, for
                // example 11, and hides again at 10 or below.
                if (lastVisibleItem > 10) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    to_top_btn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Next page to request; -1 marks that the server returned an empty page and no more requests
     * are sent.
     */
    private int page = 1;
    /**
     * 1 while a list request is in flight, so scroll events cannot start overlapping requests.
     */
    private int lock = 0;

    protected void listApi() {
        if (page == -1) {
            return;
        }
        if (lock == 1) {
            return;
        }
        lock = 1;

        ContentValues contentValues = new ContentValues();
        contentValues.put("good_id", tb_id);
        contentValues.put("page", page);

        apiAsyncTask = new ApiAsyncTask();
        // Asks for related goods of tb_id one page at a time.
        apiAsyncTask.execute("https://api.example/api/index/list", contentValues, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject data) {
                // On a non-200 code, page stays unchanged and the lock is released below, so the
                // next scroll to the end repeats the same page.
                if (code == 200) {
                    JSONArray addList = data.optJSONArray("list");
                    if (addList != null) {
                        int len = list.length();
                        int added;
                        Utils.appendJSONArray(addList, list, "tb_id");
                        // With nothing loaded yet, a full refresh is used. Otherwise only the
                        // range after the header and the old entries is notified as inserted,
                        // covering the entries that appendJSONArray actually added.
                        if (len == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            added = list.length() - len;
                            // The header occupies adapter position 0, so the new entries start at
                            // len + 1; with 20 entries already loaded and 5 added, positions 21 to
                            // 25 are inserted.
                            adapter.notifyItemRangeInserted(len + 1, added);
                        }
                        // The page advances whenever the server sent entries, even if none of them
                        // were new to the list; only an empty page ends paging.
                        if (addList.length() > 0) {
                            page++;
                        } else {
                            page = -1;
                        }
                    }
                }
                // Released on every response, successful or not.
                lock = 0;
            }
        });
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

        favorite2Btn = findViewById(R.id.favorite2Btn);
        favorite2Btn.setOnClickListener(this);
        buyBtn = findViewById(R.id.buyBtn);
        buyBtn.setOnClickListener(this);
        shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);

        // Related goods are shown vertically below the header, which GoodsAdapter places at
        // position 0.
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        linearLayoutManager.setReverseLayout(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GoodsAdapter(list);
        // Stable ids let DefaultItemAnimator animate the insertions that listApi reports.
        adapter.setHasStableIds(true);
        adapter.setHeaderView(headerView);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position 0 is the header view
                if (position > 0) {
                    Intent intent = new Intent(DetailTbActivity.this, DetailTbActivity.class);
                    // Subtracting 1 maps the adapter position past the header to the index in
                    // list, so the tapped product opens in a new detail page.
                    intent.putExtra("data", list.optJSONObject(position - 1).toString());
                    startActivityForResult(intent, CODE);
                }
            }
        });

        to_top_btn = findViewById(R.id.to_top_btn);
        to_top_btn.setOnClickListener(this);
    }

    /**
     * Loads full product info along with the user's favorite state and an optional notice;
     * favorite is sent as 1 in every call.
     */
    protected void infoApi() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("tb_id", tb_id);
        contentValues.put("favorite", 1);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://api.example/api/index/goodsinfo", contentValues, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject data) {
                if (code == 200) {
                    // -1 disables the button with an unsupported label, 1 shows it as selected and
                    // favorited, and any other value, including a missing key read as 0, shows it
                    // as not yet favorited.
                    int isfavorite = data.optInt("isfavorite");
                    if (isfavorite == -1) {
                        favorite2Btn.setText("不支持");
                        favorite2Btn.setEnabled(false);
                        favorite2Btn.setSelected(false);
                    } else if (isfavorite == 1) {
                        favorite2Btn.setText("已收藏");
                        favorite2Btn.setEnabled(true);
                        favorite2Btn.setSelected(true);
                    } else {
                        favorite2Btn.setText("收藏商品");
                        favorite2Btn.setEnabled(true);
                        favorite2Btn.setSelected(false);
                    }
                    JSONObject info = data.optJSONObject("info");
                    // Missing info or notice objects leave the previous values in place rather
                    // than clearing them.
                    if (info != null) {
                        item = info;
                    }
                    JSONObject notice_tmp = data.optJSONObject("notice");
                    if (notice_tmp != null) {
                        notice = notice_tmp;
                    }
                    configContent();

                    JSONArray images = data.optJSONArray("small_images");
                    // An empty or missing image array keeps the current banners; otherwise
                    // small_images is cleared and refilled in place and the pages are rebuilt.
                    if (images != null && images.length() > 0) {
                        Utils.clearJSONArray(small_images);
                        Utils.appendJSONArray(images, small_images);
                        showBanners();
                    }
                } else {
                    MyToast.Toast(msg);
                }
            }
        });
    }

    /**
     * Fills every header view from item and notice, and is safe to call repeatedly because each
     * branch sets its view's state explicitly, except the description box, which is only ever made
     * visible.
     */
    protected void configContent() {
        if (item == null) {
            return;
        }

        int icon;
        // The is_tmall flag chooses which of two mipmap icons precedes the title.
        if (item.optInt("is_tmall", 0) == 1) {
            icon = R.mipmap.tmail2;
        } else {
            icon = R.mipmap.taobao2;
        }

        String title = item.optString("ori_title");
        if (TextUtils.isEmpty(title)) {
            title = item.optString("title");
        }
        // The leading space is the placeholder that the ImageSpan over index 0 to 1 replaces with
        // the icon, so the title text itself is never covered.
        SpannableString sp = new SpannableString(" " + title);
        Drawable drawable = MyApp.context().getResources().getDrawable(icon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
        sp.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleTv.setText(sp);

        // A non-empty note is shown in red instead of the monthly sales volume.
        if (!TextUtils.isEmpty(item.optString("note"))) {
            volumeTv.setTextColor(Color.parseColor("#FF2020"));
            volumeTv.setText(item.optString("note"));
        } else {
            volumeTv.setText("月销量 " + item.optString("volume"));
        }

        // Prices arrive as integers and are turned into display strings by Utils.convertMax2Point;
        // the original price is still set as text even when hidden because it equals the final
        // price.
        int price = item.optInt("price");
        int endprice = item.optInt("endprice");
        endpriceTv.setText("¥" + Utils.convertMax2Point(endprice));
        if (price == endprice) {
            priceTv.setVisibility(View.GONE);
        } else {
            priceTv.setVisibility(View.VISIBLE);
        }
        priceTv.setText("淘宝售价 ¥" + Utils.convertMax2Point(price));

        // Zero, negative or missing coupon values hide the coupon view entirely.
        int coupon_value = item.optInt("coupon_value");
        if (coupon_value > 0) {
            couponTv.setText(Utils.convertMax2Point(coupon_value) + "元");
            couponView.setVisibility(View.VISIBLE);
        } else {
            couponView.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(item.optString("video_url"))) {
            videoBtn.setVisibility(View.GONE);
        } else {
            videoBtn.setVisibility(View.VISIBLE);
            // The URL is stored on the button so the click handler can pass it to VideoActivity.
            videoBtn.setTag(item.optString("video_url"));
        }

        String show_fx = item.optString("show_fx");
        int expect = item.optInt("expect");
        // Server-provided show_fx and show_xd labels override the default share and buy labels,
        // which are built from the local expect amount.
        if (TextUtils.isEmpty(show_fx)) {
            shareBtn.setText("分享赚" + "¥" + Utils.convert2Point(expect));
        } else {
            shareBtn.setText(show_fx);
        }
        String show_xd = item.optString("show_xd");
        if (TextUtils.isEmpty(show_xd)) {
            buyBtn.setText("下单返" + "¥" + Utils.convert2Point(expect));
        } else {
            buyBtn.setText(show_xd);
        }

        String commission = Utils.convert2Point(expect);
        // The rate input is expect scaled by 10000 over the final price; for expect 150 and
        // endprice 1000 this passes 1500.0 to Utils.convert3Point.
        String commission_rate = Utils.convert3Point(expect * 10000.0 / endprice);
        // When expect is at least the final price, including a zero final price with a
        // non-negative expect, both values are shown as xx.
        if (expect >= endprice) {
            commission_rate = "xx";
            commission = "xx";
        }
        if (notice != null) {
            zhuanTv.setText(notice.optString("notice"));
        } else {
            zhuanTv.setText("该商品佣金比例为" + commission_rate + "%" + "（预估为" + commission + "元" + "）");
        }

        String reason = item.optString("guide_article");
        // optString yields the text null for a JSON null, so that literal is treated like an empty
        // string and the desc_txt field is used instead.
        if (TextUtils.isEmpty(reason) || reason.equals("null")) {
            reason = item.optString("desc_txt");
        }
        if (!TextUtils.isEmpty(reason) && !reason.equals("null") && desc_box != null && desc_tv != null) {
            desc_box.setVisibility(View.VISIBLE);
            desc_tv.setText(reason);
        }

        // The seller row needs both a shop id and a seller name, because shoplinkAction sends the
        // shop id and uses the name as the page title.
        if (!TextUtils.isEmpty(item.optString("shop_id")) && !TextUtils.isEmpty(item.optString("seller"))) {
            sellerTv.setText(item.optString("seller"));
            seller_box.setVisibility(View.VISIBLE);
        } else {
            seller_box.setVisibility(View.GONE);
        }
    }

    protected void initHeaderView() {
        // Inflated with no parent, because the adapter, not this method, places the header in the
        // list.
        headerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.activity_detail_tb_header, null);

        bannersViewPager = headerView.findViewById(R.id.banners);
        zhuanTv = headerView.findViewById(R.id.zhuanTv);
        headerView.findViewById(R.id.zhuan_box).setOnClickListener(this);
        indicators = headerView.findViewById(R.id.indicators);
        videoBtn = headerView.findViewById(R.id.video);
        videoBtn.setOnClickListener(this);
        couponView = headerView.findViewById(R.id.couponView);
        titleTv = headerView.findViewById(R.id.title);
        sellerTv = headerView.findViewById(R.id.seller);
        seller_box = headerView.findViewById(R.id.seller_box);
        seller_box.setOnClickListener(this);
        endpriceTv = headerView.findViewById(R.id.endprice);
        priceTv = headerView.findViewById(R.id.price);
        volumeTv = headerView.findViewById(R.id.volume);
        couponTv = headerView.findViewById(R.id.coupon);
        desc_box = headerView.findViewById(R.id.desc_box);
        desc_tv = headerView.findViewById(R.id.desc_tv);
        headerView.findViewById(R.id.desc_cp).setOnClickListener(this);

        RelativeLayout bannerBox = headerView.findViewById(R.id.bannerBox);
        // The banner box is forced to a square that is the full width of the screen; the cast
        // assumes that its parent in the header layout is a LinearLayout.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) bannerBox.getLayoutParams();
        linearParams.width = MyApp.width;
        linearParams.height = MyApp.width;
        bannerBox.setLayoutParams(linearParams);

        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        // Removing before adding keeps a single registration if this method runs again.
        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);

    }

    /**
     * Keeps the indicator dots in step with the visible banner page.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
            Log.e("OnPageChangeListener", "onPageScrolled:" + position);
        }

        @Override
        public void onPageSelected(final int position) {
            Log.e("OnPageChangeListener", "onPageSelected:" + position);
            if (indicatorViews != null) {
                // The bounds check guards against page positions that have no dot, for example
                // while pages and dots are being rebuilt.
                if (indicatorViews.length > position) {
                    indicatorViews[position].setSelected(true);
                    for (int m = 0; m < indicatorViews.length; m++) {
                        if (m != position) {
                            indicatorViews[m].setSelected(false);
                        }
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.favorite2Btn:
                // The selected state mirrors the favorite status set by infoApi and favoriteApi,
                // so a selected button sends -1 to remove and an unselected one sends 1 to add.
                if (v.isSelected()) {
                    favoriteApi(-1);
                } else {
                    favoriteApi(1);
                }
                break;
            case R.id.shareBtn:
                // Share and buy use the same server request, with the flag deciding whether it
                // ends in ShareActivity or in the store app.
                shareAction(false);
                break;
            case R.id.buyBtn:
                shareAction(true);
                break;
            case R.id.zhuan_box:
                // Explains the commission line; the notice's window title and content override the
                // default text.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (notice != null) {
                    builder.setTitle(notice.optString("window_title")).setMessage(notice.optString("window_content"));
                } else {
                    builder.setTitle("说明").setMessage("此处仅为预估，实际佣金以实际结算为准，与实际付款金额有关，不要使用推广红包付款");
                }
                builder.setPositiveButton("确认", null);
                builder.create().show();
                break;
            case R.id.to_top_btn:
                recyclerView.scrollToPosition(0);
                break;
            case R.id.desc_cp:
                android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    // Copies whatever description is currently displayed.
                    android.content.ClipData clipData = android.content.ClipData.newPlainText("推荐理由", "" + desc_tv.getText().toString());
                    clipboardManager.setPrimaryClip(clipData);
                    MyToast.Toast("复制成功");
                } else {
                    MyToast.Toast("复制失败");
                }
                break;
            case R.id.video:
                if (v.getTag() != null) {
                    intent = new Intent(this, VideoActivity.class);
                    intent.putExtra("video", v.getTag().toString());
                    startActivity(intent);
                }
                break;
            case R.id.seller_box:
                // Without an access token the login screen opens, and its result triggers infoApi
                // through onActivityResult.
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    intent = new Intent(this, Reg2Activity.class);
                    startActivityForResult(intent, CODE);
                } else {
                    shoplinkAction();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests a link to the seller's shop. Either an authorization prompt is shown or the link
     * opens in Web2Activity titled with the seller name.
     */
    private void shoplinkAction() {
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(this, Reg2Activity.class);
            startActivityForResult(intent, CODE);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("shop_id", item.optString("shop_id"));
            apiAsyncTask = new ApiAsyncTask();
            apiAsyncTask.execute("https://api.example/api/index/shoplink", contentValues,
                    new ApiAsyncTask.OnApiListener() {
                        @Override
                        public void completionHandler(int code, String msg, JSONObject data) {
                            // The response can arrive after the user has left, and a dialog or new
                            // screen must not be started from a finishing activity.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            if (code == 200) {
                                final String oauth = data.optString("oauth");
                                String oauth_title = data.optString("oauth_Title");
                                String message = data.optString("oauth_Message");
                                String btn = data.optString("oauth_Button");
                                // A non-empty oauth value means authorization is needed first; its
                                // button opens that flow through Utils.openTaobaoAuth instead of
                                // opening the shop.
                                if (!TextUtils.isEmpty(oauth)) {
                                    CustomDialog.Builder builder = new CustomDialog.Builder(DetailTbActivity.this);
                                    builder.setTitle(oauth_title).setMessage(message);
                                    builder.setNegativeButton(btn,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (!isFinishing() && !isDestroyed()) {
                                                        Utils.openTaobaoAuth(DetailTbActivity.this, oauth);
                                                    }
                                                    dialog.cancel();
                                                }
                                            });
                                    // A second button with an empty label only dismisses the
                                    // dialog.
                                    builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    Intent intent = new Intent(DetailTbActivity.this, Web2Activity.class);
                                    intent.putExtra("url", data.optString("link"));
                                    intent.putExtra("title", item.optString("seller"));
                                    startActivity(intent);
                                }
                            } else if (code == 1004) {
                                Intent intent = new Intent(DetailTbActivity.this, Reg2Activity.class);
                                startActivityForResult(intent, CODE);
                            } else {
                                MyToast.Toast(msg);
                            }
                        }
                    });
        }
    }

    /**
     * Requests share or purchase data for this product; to_taobao selects the xd flag and the
     * purchase path, otherwise the fx flag and the share path.
     */
    private void shareAction(final boolean to_taobao) {
        if (item == null) {
            return;
        }

        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(this, Reg2Activity.class);
            startActivityForResult(intent, CODE);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("tb_id", tb_id);
            contentValues.put("title", item.optString("title"));
            if (!to_taobao) {
                contentValues.put("fx", 1);
            } else {
                contentValues.put("xd", 1);
            }
            apiAsyncTask = new ApiAsyncTask();
            apiAsyncTask.execute("https://api.example/api/index/share", contentValues, new ApiAsyncTask.OnApiListener() {
                @Override
                public void completionHandler(int code, String msg, JSONObject data) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (code == 200) {
                        // These values are kept even if an authorization prompt follows, though
                        // the link, expect, shibboleth and share_link fields are only updated on
                        // the non-prompt path.
                        invite_url = data.optString("invite_url");
                        share_content = data.optString("share_content");
                        share_images = data.optJSONArray("list");
                        final String oauth = data.optString("oauth");
                        String btn = data.optString("oauth_Button");
                        // A prompt is shown when either oauth or a button label is present; its
                        // button starts authorization only when oauth itself is non-empty,
                        // otherwise it just closes the dialog.
                        if (!TextUtils.isEmpty(oauth) || !TextUtils.isEmpty(btn)) {
                            String oauth_title = data.optString("oauth_Title");
                            String message = data.optString("oauth_Message");
                            CustomDialog.Builder builder = new CustomDialog.Builder(DetailTbActivity.this);
                            builder.setTitle(oauth_title).setMessage(message);
                            builder.setNegativeButton(btn,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!TextUtils.isEmpty(oauth) && !isFinishing() && !isDestroyed()) {
                                                Utils.openTaobaoAuth(DetailTbActivity.this, oauth);
                                            }
                                            dialog.cancel();
                                        }
                                    });
                            builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.create().show();
                        } else {
                            taobaoUrl = data.optString("url");
                            expect = data.optInt("expect");
                            shibboleth = data.optString("shibboleth_info");
                            share_link = data.optString("share_link");
                            // Buying opens the returned URL through Utils.openTaobao; sharing goes
                            // through the storage permission check in openShareActivity.
                            if (to_taobao) {
                                Utils.openTaobao(DetailTbActivity.this, taobaoUrl);
                            } else {
                                openShareActivity();
                            }
                        }
                    } else if (code == 1004) {
                        Intent intent = new Intent(DetailTbActivity.this, Reg2Activity.class);
                        startActivityForResult(intent, CODE);
                    } else {
                        MyToast.Toast(msg);
                    }
                }
            });
        }
    }

    private void openShareActivity() {
        // Without storage permission the request uses code 155, and onPermissionsGranted calls
        // this method again once the permission is granted.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, "图片素材需要访问您的存储卡",
                    155, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("shibboleth", shibboleth);
            intent.putExtra("share_link", share_link);
            intent.putExtra("invite_url", invite_url);
            intent.putExtra("share_content", share_content);
            intent.putExtra("isPdd", 0);
            // Images are passed as one JSON string, with the server's share images first and the
            // banner images after them.
            JSONArray images = new JSONArray();
            if (share_images != null) {
                for (int i = 0; i < share_images.length(); i++) {
                    images.put(share_images.optString(i));
                }
            }
            if (small_images != null) {
                for (int i = 0; i < small_images.length(); i++) {
                    images.put(small_images.optString(i));
                }
            }
            intent.putExtra("small_images", images.toString());

            // The expect from the share response, when zero or more, overwrites item's own value
            // so that ShareActivity receives the current amount; this also changes item for later
            // configContent calls.
            if (expect >= 0) {
                try {
                    item.put("expect", expect);
                } catch (Exception ignored) {
                }
            }
            intent.putExtra("item", item.toString());
            startActivity(intent);
        }
    }

    /**
     * Sends the requested state, 1 to add or -1 to remove, and then shows whatever favorite state
     * the server reports back.
     */
    private void favoriteApi(final int state) {
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(this, Reg2Activity.class);
            startActivityForResult(intent, CODE);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("tb_id", tb_id);
            contentValues.put("favorite", state);
            contentValues.put("is_pdd", 0);
            apiAsyncTask = new ApiAsyncTask();
            apiAsyncTask.execute("https://api.example/api/index/favorite", contentValues, new ApiAsyncTask.OnApiListener() {
                @Override
                public void completionHandler(int code, String msg, JSONObject data) {
                    // Failures leave the button unchanged and show no message.
                    if (code == 200) {
                        int favorite = data.optInt("favorite");
                        if (favorite == 1) {
                            favorite2Btn.setSelected(true);
                            favorite2Btn.setText("已收藏");
                        } else {
                            favorite2Btn.setSelected(false);
                            favorite2Btn.setText("收藏商品");
                        }
                    }
                }
            });
        }
    }

    /**
     * Serves the prebuilt views in bannerViews, which survive across setAdapter calls, so pages
     * are reused rather than inflated.
     */
    private class BannersAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            Log.e("BannersAdapter", "isViewFromObject:" + view.toString() + "," + o.toString());
            return view == o;
        }

        @Override
        public int getCount() {
            // Zero when there are no images, which leaves the pager blank and tag_init creates no
            // dots.
            return bannerViews.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
            Log.e("BannersAdapter", "destroyItem:" + position);
            // The list may have been rebuilt with fewer views before the old pages are destroyed,
            // so positions past its end are skipped.
            if (bannerViews.size() > position) {
                collection.removeView(bannerViews.get(position));
            }
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            Log.e("BannersAdapter", "finishUpdate:" + container.toString());
            super.finishUpdate(container);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            Log.e("BannersAdapter", "getItemPosition");
            return super.getItemPosition(object);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            Log.e("BannersAdapter", "getPageTitle:" + position);
            return super.getPageTitle(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            Log.e("BannersAdapter", "instantiateItem:" + position);
            View view_tmp = bannerViews.get(position);
            // A reused view can still be attached to an earlier container after the adapter is set
            // again, and adding a view that has a parent throws, so it is detached first.
            if (view_tmp.getParent() != null) {
                ((ViewGroup) view_tmp.getParent()).removeView(view_tmp);
            }
            collection.addView(view_tmp);
            return view_tmp;
        }
    }

    private void showBanners() {
        // Creates one full-size, centre-cropped image view per URL, with a default box image shown
        // while loading and on error.
        bannerViews.clear();
        for (int i = 0; i < small_images.length(); i++) {
            NetworkImageView imageView = new NetworkImageView(this);
            imageView.setDefaultImageResId(R.mipmap.default_box);
            imageView.setErrorImageResId(R.mipmap.default_box);
            imageView.setImageUrl(small_images.optString(i), MyApp._mImageLoader());
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bannerViews.add(imageView);
        }
        // Setting the adapter again makes the ViewPager discard its old pages and rebuild from the
        // new list, starting at the first page.
        bannersViewPager.setAdapter(bannersAdapter);
        tag_init();
    }

    private void tag_init() {
        indicators.removeAllViews();
        // Indicator dots are sized in raw pixels, 20 by 20 with margins, and only the first starts
        // selected, matching the pager reset in showBanners.
        indicatorViews = new View[small_images.length()];
        for (int i = 0; i < small_images.length(); i++) {
            indicatorViews[i] = new TextView(this);
            LinearLayout.LayoutParams params_tag = new LinearLayout.LayoutParams(20, 20);
            params_tag.setMargins(15, 5, 15, 5);
            indicatorViews[i].setLayoutParams(params_tag);
            indicatorViews[i].setBackgroundResource(R.drawable.radio_selector);
            if (i == 0) {
                indicatorViews[i].setSelected(true);
            } else {
                indicatorViews[i].setSelected(false);
            }
            indicators.addView(indicatorViews[i]);
        }
    }

    private void next() {
        // Wraps from the last page back to 0; with 3 images the order is 0, 1, 2, 0.
        int index = bannersViewPager.getCurrentItem() + 1;
        if (index == bannersAdapter.getCount()) {
            index = 0;
        }
        bannersViewPager.setCurrentItem(index);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // EasyPermissions forwards the result to onPermissionsGranted or onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            // Only the storage request from openShareActivity uses code 155, so a grant resumes
            // opening the share screen.
            case 155:
                openShareActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        MyToast.Toast("图片素材需要访问您的存储卡");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return under CODE, from login or from a nested detail page, refreshes product info
        // and favorite state, whatever the result code.
        if (requestCode == CODE) {
            infoApi();
        }
    }
}
