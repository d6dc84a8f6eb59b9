/*
 * Shows one goods item as a detail page: a square image carousel, title, prices, coupon,
 * commission note, description and seller row, with a scrolling list of related goods below.
 * onCreate renders whatever item came in the "data" extra, then the detail request replaces item,
 * notice and the banner images and renders again. The header view is built first and given to
 * GoodsAdapter, so it scrolls above the related list, which grows page by page. The buy and share
 * buttons send one share request that either opens an authorization dialog, jumps out through
 * JumpUtils, or opens ShareActivity after the storage permission check. Login, seller-list and
 * related-item screens all start with the same request code, and returning from any of them
 * reloads the detail.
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
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.tk.daka0401.utils.JumpUtils;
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

public class DetailPddActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks{
	/**
	 * Request code for every screen started for a result here; onActivityResult reloads the detail
	 * whenever a result with this code arrives.
	 */
	private static final int CODE = 27800;
	protected ViewPager bannersViewPager;
	protected ArrayList<View> bannerViews = new ArrayList<View>();
	protected BannersAdapter bannersAdapter;
	protected TextView priceTv, volumeTv, sellerTv, endpriceTv, zhuanTv, desc_tv;
	protected TextView couponTv, favorite2Btn, buyBtn, shareBtn;
	protected LinearLayout indicators;
	protected View[] indicatorViews;
	protected View backBtn, videoBtn, couponView, desc_box, seller_box, to_top_btn;

	protected ApiAsyncTask apiAsyncTask;
	protected JSONObject item, notice;
	/**
	 * tb_id identifies the goods in every request. The url, invite and content fields are filled
	 * by the share response and read later by openShareActivity, which may run only after the
	 * permission callback.
	 */
	protected String tb_id, pdd_share_url, pdd_app_url, pdd_wx_url, invite_url, share_content;
	protected JSONArray share_images, small_images;
	protected TextView titleTv;
	protected View headerView;
	protected RecyclerView recyclerView;
	/**
	 * The same array is handed to GoodsAdapter in initView, so appending here and then notifying
	 * the adapter is how the related list grows.
	 */
	protected JSONArray list = new JSONArray();
	protected GoodsAdapter adapter;
	protected int expect;
	protected Timer timer; // 启动轮播图定时器
	protected Handler handler;
	protected TimerTask task;
	protected Handler mHandler;

	/**
	 * page is the next page to request, or -1 once an empty page has come back; lock is 1 while a
	 * list request is in flight.
	 */
	private int page = 1, lock = 0;

	/**
	 * Order matters here: the header views must exist before initView gives the header to the
	 * adapter and before configContent writes into them, and small_images must be set before
	 * showBanners reads it.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		setContentView(R.layout.activity_detail_pdd);
		Intent intent = getIntent();
		// A "data" extra that fails to parse leaves item null, and configContent then returns
		// without drawing; the detail response can still fill it later.
		String data = intent.getStringExtra("data");
		if (data != null) {
			try {
				item = new JSONObject(data);
			} catch (JSONException e) {}
		}
		tb_id = intent.getStringExtra("tb_id");
		if (TextUtils.isEmpty(tb_id) && item != null) {
			tb_id = item.optString("tb_id");
		}
		// The images are moved out of item into small_images, which showBanners and
		// openShareActivity read; small_images is never null after this block.
		if (item != null) {
			small_images = item.optJSONArray("small_images");
			item.remove("small_images");
		}
		if (small_images == null) {
			small_images = new JSONArray();
		}
		initHeaderView();
		initView();
		// The first configContent below draws the passed-in item at once; infoApi's callback calls
		// configContent again with the server's info.
		infoApi();
		configContent();
		// A Handler built with no arguments on this thread posts back to it, so next() runs on the
		// UI thread even though the TimerTask fires on the Timer's own thread.
		handler = new Handler() ;
		task=new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						next(); //调用切换图片的方法
					}
				});
			}
		};
		if(timer==null){
			timer=new Timer();
			// First slide change after 3.5 seconds, then every 3.5 seconds until onDestroy cancels
			// the timer.
			timer.schedule(task, 3500,3500);  //定时器  实现图片滚动显示
		}
		showBanners();
		listApi();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			int lastVisibleItem;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// The next page is requested only when scrolling stops with the last adapter
				// position visible; listApi's own page and lock checks drop the call if there is
				// nothing more or a request is running.
				if( newState == RecyclerView.SCROLL_STATE_IDLE
						&& (lastVisibleItem + 1) == adapter.getItemCount()){
					listApi();
				}
			}
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				// The back-to-top button appears once the last visible position is past 10, for
				// example at 11, and hides again when scrolling back up.
				if (lastVisibleItem > 10) {
					to_top_btn.setVisibility(View.VISIBLE);
				}
				else {
					to_top_btn.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Requests one page of related goods for tb_id and appends it to list.
	 */
	protected void listApi () {
		// page is -1 after an empty page, so no more requests are sent.
		if (page == -1) {
			return;
		}
		// A second call while a request is in flight is dropped, so one page is never requested
		// twice at once.
		if (lock == 1) {
			return;
		}
		lock = 1;
		ContentValues contentValues = new ContentValues();
		contentValues.put("keyword", "相关推荐");
		contentValues.put("tb_id", tb_id);
		contentValues.put("page", page);
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute("https://api.shop.example/api/pdd/list", contentValues, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject data) {
				if (code == 200) {
					JSONArray array = data.optJSONArray("list");
					if (array != null) {
						// The size is taken before appending; added is then measured from list
						// rather than taken from array.length(), so the notified count matches
						// what appendJSONArray actually put in.
						int itemCount = list.length();
						Utils.appendJSONArray(array, list, "tb_id");
						// The first load refreshes everything. Later loads notify only the
						// appended range, after the header: e.g. 20 entries before and 30 after
						// gives start 21, count 10.
						if (itemCount == 0) {
							adapter.notifyDataSetChanged();
						}
						else {
							int added = list.length() - itemCount;
							adapter.notifyItemRangeInserted(itemCount + 1, added);
						}
						// A non-empty page moves on, e.g. page 1 becomes 2; an empty one sets page
						// to -1 and ends paging.
						if (array.length() > 0) {
							page ++;
						}
						else {
							page = -1;
						}
					}
				}
				// The lock is released on every outcome, including errors and a missing "list",
				// and page is left unchanged in those cases so the next scroll to the end retries
				// it.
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

	protected void initView () {
		backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		favorite2Btn = findViewById(R.id.favorite2Btn);
		favorite2Btn.setOnClickListener(this);

		buyBtn = findViewById(R.id.buyBtn);
		buyBtn.setOnClickListener(this);

		shareBtn = findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);

		recyclerView = findViewById(R.id.recyclerView);
		LinearLayoutManager layoutManger = new LinearLayoutManager(this, RecyclerView.VERTICAL,false);
		recyclerView.setLayoutManager(layoutManger);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// Stable ids are turned on before the adapter is attached to the RecyclerView.
		adapter = new GoodsAdapter(list);
		adapter.setHasStableIds(true);
		adapter.setHeaderView(headerView);
		recyclerView.setAdapter(adapter);
		adapter.setItemClickListener(new OnRecycItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// The code treats position 0 as the header, so entry i of list sits at position
				// i+1, and a tap on the header does nothing.
				if (position > 0) {
					Intent intent = new Intent(DetailPddActivity.this, DetailPddActivity.class);
					intent.putExtra("data", list.optJSONObject(position - 1).toString());
					startActivityForResult(intent, CODE);
				}
			}
		});

		to_top_btn = findViewById(R.id.to_top_btn);
		to_top_btn.setOnClickListener(this);
	}

	/**
	 * Loads the full detail and the favorite state for tb_id, then redraws the header and, if the
	 * response has images, the carousel.
	 */
	protected void infoApi() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("tb_id", tb_id);
		contentValues.put("favorite", 1);
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute("https://api.shop.example/api/pdd/detail", contentValues, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject data) {
				if (code == 200) {
					// isfavorite -1 disables the button, 1 marks it selected and anything else
					// leaves it unselected; onClick later reads the selected state to choose
					// between adding and removing.
					int isfav = data.optInt("isfavorite");
					if (isfav == -1) {
						favorite2Btn.setText("不支持");
						favorite2Btn.setEnabled(false);
						favorite2Btn.setSelected(false);
					}
					else if (isfav == 1) {
						favorite2Btn.setText("已收藏");
						favorite2Btn.setEnabled(true);
						favorite2Btn.setSelected(true);
					}
					else {
						favorite2Btn.setText("收藏商品");
						favorite2Btn.setEnabled(true);
						favorite2Btn.setSelected(false);
					}
					JSONObject info = data.optJSONObject("info");
					if (info != null) {
						// search_id is copied from the old item into the new info before item is
						// replaced, because shareAction sends item's search_id and the detail
						// response may not carry it.
						if (item != null) {
							String search_id = item.optString("search_id");
							if (!TextUtils.isEmpty(search_id)) {
								try {
									info.putOpt("search_id", search_id);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						item = info;
					}
					JSONObject newNotice = data.optJSONObject("notice");
					if (newNotice != null) {
						notice = newNotice;
					}
					configContent();
					JSONArray banners = data.optJSONArray("small_images");
					// An empty or missing image list leaves the images from the intent in place.
					// Otherwise small_images is cleared and refilled in place, keeping the same
					// array object, before the carousel is rebuilt.
					if (banners != null && banners.length() > 0) {
						Utils.clearJSONArray(small_images);
						Utils.appendJSONArray(banners, small_images);
						showBanners();
					}
				}
				else {
					MyToast.Toast(msg);
				}
			}
		});
	}

	/**
	 * Writes item into the header views; returns at once while item is null.
	 */
	protected void configContent () {
		if (item == null) {
			return;
		}
		// The leading space is the one character that the ImageSpan from 0 to 1 covers, so the
		// icon replaces it and the whole title stays readable.
		String title = " " + item.optString("title");
		SpannableString spannableString=new SpannableString(title);
		Drawable drawable= MyApp.context().getResources().getDrawable(R.mipmap.pdd2);
		drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleTv.setText(spannableString);
		// A non-empty note replaces the monthly volume text and turns it red.
		if (!TextUtils.isEmpty(item.optString("note"))) {
			volumeTv.setTextColor(Color.parseColor("#FF2020"));
			volumeTv.setText(item.optString("note"));
		}
		else {
			volumeTv.setText("月销量 " + item.optString("volume"));
		}

		int price = item.optInt("price");
		int endprice = item.optInt("endprice");
		endpriceTv.setText("¥" + Utils.convertMax2Point(endprice));
		// The original price line is hidden when it equals the final price, and its text is still
		// set so it is right if it shows later.
		if (price  == endprice) {
			priceTv.setVisibility(View.GONE);
		}
		else {
			priceTv.setVisibility(View.VISIBLE);
		}
		priceTv.setText("拼多多售价 ¥" + Utils.convertMax2Point(price));

		int coupon = item.optInt("coupon_value");
		if (coupon > 0) {
			couponTv.setText(Utils.convertMax2Point(coupon) + "元");
			couponView.setVisibility(View.VISIBLE);
		}
		else {
			couponView.setVisibility(View.GONE);
		}

		// The video URL is kept in the button's tag, and onClick reads the tag to start
		// VideoActivity.
		if (TextUtils.isEmpty(item.optString("video_url"))) {
			videoBtn.setVisibility(View.GONE);
		}
		else {
			videoBtn.setVisibility(View.VISIBLE);
			videoBtn.setTag(item.optString("video_url"));
		}

		String show_fx = item.optString("show_fx");
		// This local expect is what the share and buy labels, and the commission text, use;
		// server-supplied show_fx and show_xd texts replace the labels.
		int expect = item.optInt("expect");
		if (TextUtils.isEmpty(show_fx)) {
			shareBtn.setText("分享赚¥" + Utils.convert2Point(expect));
		} else {
			shareBtn.setText(show_fx);
		}

		String show_xd = item.optString("show_xd");
		if (TextUtils.isEmpty(show_xd)) {
			buyBtn.setText("下单返¥" + Utils.convert2Point(expect));
		}
		else {
			buyBtn.setText(show_xd);
		}

		String expect_txt = Utils.convert2Point(expect);
		// The division is done in double, so a zero endprice does not throw. For example expect
		// 150 and endprice 1000 gives 10000 × 150 / 1000 = 1500.0 passed to convert3Point.
		String proportion = Utils.convert3Point((double) 10000 * expect / endprice);
		// When expect is at least endprice, both numbers show as "xx"; with endprice 0 and expect
		// 0 this also covers the zero division above.
		if (expect >= endprice) {
			expect_txt = "xx";
			proportion = "xx";
		}
		// A notice from the detail response replaces the computed commission sentence.
		if (notice != null) {
			zhuanTv.setText(notice.optString("notice"));
		}
		else {
			zhuanTv.setText("该商品佣金比例为" + proportion + "%（预估为" + expect_txt + "元）");
		}

		String desc_txt = item.optString("guide_article");
		// guide_article falls back to desc_txt, and the literal text "null" counts as empty, as
		// org.json's optString returns it for a JSON null. The box is only ever shown here, never
		// hidden.
		if (TextUtils.isEmpty(desc_txt) || desc_txt.equals("null")) {
			desc_txt = item.optString("desc_txt");
		}
		if (!TextUtils.isEmpty(desc_txt) && !desc_txt.equals("null")) {
			if (desc_box != null && desc_tv != null) {
				desc_box.setVisibility(View.VISIBLE);
				desc_tv.setText(desc_txt);
			}
		}

		String shop_id = item.optString("shop_id");
		String seller = item.optString("seller");
		// The seller row needs both shop_id and seller, because a tap on it sends both to
		// List2Activity.
		if (!TextUtils.isEmpty(shop_id) && !TextUtils.isEmpty(seller)) {
			sellerTv.setText(seller);
			seller_box.setVisibility(View.VISIBLE);
		}
		else {
			seller_box.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the header and caches its views in fields; it runs before initView and
	 * configContent.
	 */
	protected void initHeaderView () {
		headerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.activity_detail_pdd_header, null);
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
		// Both sides are set to MyApp.width to make the carousel square; the cast expects
		// bannerBox to sit in a LinearLayout in the header layout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bannerBox.getLayoutParams();
		params.width = MyApp.width;
		params.height = MyApp.width;
		bannerBox.setLayoutParams(params);
		bannersAdapter = new BannersAdapter();
		bannersViewPager.setAdapter(bannersAdapter);
		// Removing before adding keeps the listener from being registered twice on the pager.
		bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
		bannersViewPager.addOnPageChangeListener(onPageChangeListener);
	}

	/**
	 * Buy and share both go through shareAction, and the flag decides which action the server is
	 * asked for.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.back_btn:
				finish();
				break;
			case R.id.seller_box:
				Intent sellerIntent = new Intent(DetailPddActivity.this, List2Activity.class);
				sellerIntent.putExtra("shop_id", item.optString("shop_id"));
				sellerIntent.putExtra("seller", item.optString("seller"));
				sellerIntent.putExtra("isPdd", 1);
				startActivityForResult(sellerIntent, CODE);
				break;
			case R.id.to_top_btn:
				recyclerView.scrollToPosition(0);
				break;
			case R.id.buyBtn:
				shareAction(true);
				break;
			case R.id.shareBtn:
				shareAction(false);
				break;
			case R.id.favorite2Btn:
				// The selected state set by infoApi or favoriteApi chooses the request: selected
				// sends -1 to remove, otherwise 1 to add.
				if (view.isSelected()) {
					favoriteApi(-1);
				}
				else {
					favoriteApi(1);
				}
				break;
			case R.id.video:
				// The tag is set only when configContent found a video URL, so a button without a
				// tag does nothing.
				if (view.getTag() != null) {
					Intent intent = new Intent(this, VideoActivity.class);
					intent.putExtra("video", view.getTag().toString());
					startActivity(intent);
				}
				break;
			case R.id.desc_cp:
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (cmb != null) {
					cmb.setPrimaryClip(ClipData.newPlainText("推荐理由", desc_tv.getText().toString()+""));
					MyToast.Toast("复制成功");
				} else {
					MyToast.Toast("复制失败");
				}
				break;
			case R.id.zhuan_box:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if (notice != null) {
					builder.setTitle(notice.optString("window_title"))
							.setMessage(notice.optString("window_content"));
				}
				else {
					builder.setTitle("说明").setMessage("此处仅为预估，实际佣金以实际结算为准，与实际付款金额有关，不要使用推广红包付款");
				}
				builder.setPositiveButton("确认", null);
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
		}
	}

	/**
	 * Asks the server for share data for item; isXd true means buy, false means share.
	 */
	private void shareAction (final boolean isXd) {
		if (item == null) {
			return;
		}
		// With no access token the login screen opens with CODE, so returning from it reloads the
		// detail.
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {
			Intent intent = new Intent(DetailPddActivity.this, Reg2Activity.class);
			startActivityForResult(intent, CODE);
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("tb_id", tb_id);
		contentValues.put("title", item.optString("title"));
		String search_id = item.optString("search_id");
		if (!TextUtils.isEmpty(search_id)) {
			contentValues.put("search_id", search_id);
		}
		// Exactly one of fx or xd is sent, telling the server which action this is.
		if (!isXd) {
			contentValues.put("fx", 1);
		}
		else {
			contentValues.put("xd", 1);
		}
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute("https://api.shop.example/api/pdd/share", contentValues, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject data) {
				// The response can arrive after the screen is closed, and a dialog or new activity
				// is not started then.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				if (code == 200) {
					invite_url = data.optString("invite_url");
					share_content = data.optString("share_content");
					share_images = data.optJSONArray("list");
					String oauth = data.optString("oauth");
					String oauth_Button = data.optString("oauth_Button");
					// Any oauth or oauth_Button value means authorization comes first: the
					// dialog's button jumps to oauth only when that URL is non-empty, and the
					// share itself is not run.
					if (!TextUtils.isEmpty(oauth) || !TextUtils.isEmpty(oauth_Button)) {
						String oauth_Title = data.optString("oauth_Title");
						String oauth_Message = data.optString("oauth_Message");
						CustomDialog.Builder builder = new CustomDialog.Builder(DetailPddActivity.this);
						builder.setTitle(oauth_Title).setMessage(oauth_Message);
						builder.setNegativeButton(oauth_Button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// The activity is checked again because the dialog can be tapped
								// long after it appeared.
								if (!TextUtils.isEmpty(oauth) && !isFinishing() && !isDestroyed()) {
									JumpUtils.jump2(DetailPddActivity.this, oauth, "", oauth);
								}
								dialog.cancel();
							}
						});
						builder.setNeutralButton("", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.cancel();
							}
						});
						builder.create().show();
					}
					else {
						// The URLs are stored in fields, so openShareActivity can still read them
						// if it is only called later from onPermissionsGranted.
						pdd_share_url = data.optString("url");
						pdd_app_url = data.optString("app_url");
						pdd_wx_url = data.optString("wx_url");
						if (isXd) {
							JumpUtils.jump2(DetailPddActivity.this, pdd_wx_url, "pdd", pdd_app_url);
						} else {
							openShareActivity();
						}
					}
				}
				else if (code == 1004) {
					Intent intent = new Intent(DetailPddActivity.this, Reg2Activity.class);
					startActivityForResult(intent, CODE);
				}
				else {
					MyToast.Toast(msg);
				}
			}
		});
	}

	/**
	 * Opens ShareActivity with the share link, text and images, after the storage permission is
	 * granted.
	 */
	private void openShareActivity() {
		// Request code 155 must match the check in onPermissionsGranted, which calls this method
		// again once the user allows.
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			EasyPermissions.requestPermissions(DetailPddActivity.this, "图片素材需要访问您的存储卡", 155, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}
		Intent intent = new Intent(DetailPddActivity.this, ShareActivity.class);
		intent.putExtra("share_link", pdd_share_url);
		intent.putExtra("invite_url", invite_url);
		intent.putExtra("share_content", share_content);
		intent.putExtra("isPdd", 1);
		// The share response images come first, then the carousel images, all sent as one JSON
		// string.
		JSONArray imgs = new JSONArray();
		if (share_images != null) {
			for (int k = 0;k < share_images.length();k++) {
				imgs.put(share_images.optString(k));
			}
		}
		if (small_images != null) {
			for (int k = 0;k < small_images.length();k++) {
				imgs.put(small_images.optString(k));
			}
		}
		intent.putExtra("small_images", imgs.toString());
		intent.putExtra("item", item.toString());
		startActivity(intent);
	}

	/**
	 * Sends add (1) or remove (-1) for tb_id, opening login first when there is no token.
	 */
	private void favoriteApi(int favorite) {
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {
			Intent intent = new Intent(DetailPddActivity.this, Reg2Activity.class);
			startActivityForResult(intent, CODE);
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("tb_id", tb_id);
		contentValues.put("favorite", favorite);
		contentValues.put("is_pdd", 1);
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute("https://api.shop.example/api/index/favorite", contentValues, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject data) {
				if (code == 200) {
					// The button follows the favorite value the server returns, not the value that
					// was requested.
					if (data.optInt("favorite") == 1) {
						favorite2Btn.setSelected(true);
						favorite2Btn.setText("已收藏");
					}
					else {
						favorite2Btn.setSelected(false);
						favorite2Btn.setText("收藏商品");
					}
				}
			}
		});
	}


	/**
	 * Rebuilds one NetworkImageView per entry of small_images, using the default image while
	 * loading and on error.
	 */
	private void showBanners () {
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
		// Setting the same adapter again makes the ViewPager drop its pages and build them from
		// the new bannerViews.
		bannersViewPager.setAdapter(bannersAdapter);
		//轮播图的指示器
		tag_init();
	}

	/**
	 * One 20×20 indicator per image, with the first one marked selected to match the first page.
	 */
	private void tag_init() {
		indicators.removeAllViews();
		indicatorViews = new View[small_images.length()];
		for (int i = 0; i < small_images.length(); i++) {
			indicatorViews[i] = new TextView(this);
			LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(20, 20);
			params.setMargins(15,5,15,5);
			indicatorViews[i].setLayoutParams(params);

			indicatorViews[i].setBackgroundResource(R.drawable.radio_selector);

			if (i == 0) {
				indicatorViews[i].setSelected(true);
			}else{
				indicatorViews[i].setSelected(false);
			}

			indicators.addView(indicatorViews[i]);
		}
	}

	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			Log.e("OnPageChangeListener", "onPageScrolled:"+position);
		}

		@Override
		public void onPageSelected(int position) {
			Log.e("OnPageChangeListener", "onPageSelected:"+ position);
			// The indicator array is rebuilt on each banner refresh, so a position past its end is
			// ignored instead of indexing out of range.
			if(indicatorViews == null || indicatorViews.length <= position) {
				return;
			}
			indicatorViews[position].setSelected(true);
			for(int i = 0;i < indicatorViews.length;i++) {
				if(i != position) {
					indicatorViews[i].setSelected(false);
				}
			}
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Serves the views in bannerViews directly, each view being its own key object.
	 */
	private class BannersAdapter extends PagerAdapter {
		public BannersAdapter(){
		}

		@Override
		public int getCount() {
			return bannerViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			Log.e("BannersAdapter", "isViewFromObject:"+view.toString() + "," + o.toString());
			// The key returned by instantiateItem is the view itself, so identity comparison is
			// enough.
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.e("BannersAdapter", "destroyItem:"+position);
			// bannerViews can be cleared and rebuilt by showBanners, so a position no longer in
			// the list is skipped.
			if (bannerViews.size() > position) {
				container.removeView(bannerViews.get(position));
			}
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			Log.e("BannersAdapter", "finishUpdate:"+container.toString());
			super.finishUpdate(container);
		}

		@Override
		public int getItemPosition(Object object) {
			Log.e("BannersAdapter", "getItemPosition");
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Log.e("BannersAdapter", "getPageTitle:"+position);
			return super.getPageTitle(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.e("BannersAdapter", "instantiateItem:"+position);
			View v = bannerViews.get(position);
			// A View can have only one parent, so a view still attached from an earlier pager pass
			// is detached before being added again.
			if (v.getParent() != null) {
				((ViewGroup)v.getParent()).removeView(v);
			}
			container.addView(v);
			return v;
		}
	}

	private void next() {
		// With 4 images and page 3 showing, nextItem is 4, which equals the count, so the carousel
		// goes back to 0.
		int nextItem = bannersViewPager.getCurrentItem() + 1;
		// 滚动到最后一张之后回到第一张
		if (nextItem == bannersAdapter.getCount()) {
			nextItem = 0;
		}
		bannersViewPager.setCurrentItem(nextItem);
	}

	/**
	 * Forwards the system result to EasyPermissions, which calls onPermissionsGranted or
	 * onPermissionsDenied on this activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Only the storage request from openShareActivity uses code 155, so a grant here resumes that
	 * share.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == 155) {
			openShareActivity();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		MyToast.Toast("图片素材需要访问您的存储卡");
	}

	/**
	 * Every return to CODE, whatever its result code, reloads the detail, so for example the
	 * favorite state is current after logging in.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==CODE) {
			infoApi();
		}
	}
}
