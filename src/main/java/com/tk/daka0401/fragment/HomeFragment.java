/*
 * Builds and runs the home screen: a header of auto-scrolling banners, subject icons, promo images
 * and one recommended item, above a paged goods list. onActivityCreated wires the views, starts
 * the banner timer and calls homeApi; its success fills the header and the first page of the list.
 * Scrolling to the end calls homeListApi for the next page, and the sort tabs restart the list
 * from page 1. The page and sort fields are shared between both requests. A 5-second Timer posts
 * next() through the weak-reference Handler, and touching a banner sends STOP or START messages to
 * pause and restart it.
 */
package com.tk.daka0401.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.activity.Detail2Activity;
import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.RecommendsActivity;
import com.tk.daka0401.activity.VideoActivity;
import com.tk.daka0401.adapter.GoodsAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.JumpUtils;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener{

    protected View view;
    //头布局
    protected View headerView;
    /**
     * Message codes for HomeFragmentHandler: START rebuilds the banner timer and STOP cancels it.
     */
    protected static final int START = 10000001;
    protected static final int STOP = 10000002;
    /**
     * Created in onActivityCreated on the main thread, so runnables posted from the timer thread
     * and START/STOP messages all run on the main thread.
     */
    protected Handler handler;

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;

protected View sort_view;
    protected View line2;

    protected View tab_0;
    protected View tab_1;
    protected View tab_2;
    protected View tab_3;

protected View to_top_btn;



    protected LinearLayout indicators;
    protected ViewPager bannersViewPager;
    /**
     * Banner pages in ViewPager order, including the two padding copies that showBanners adds when
     * there is more than one banner.
     */
    protected ArrayList<View> bannerViews = new ArrayList<View>();
    /**
     * One indicator per real banner, built by tag_init; it has no entries for the padding pages.
     */
    protected View[] indicatorViews;
    protected BannersAdapter bannersAdapter;
    /**
     * Five subject icon slots with matching labels in labs; these arrays must exist before
     * initHeaderView fills them.
     */
    protected NetworkImageView[] icons;
    protected TextView[] labs;


    protected NetworkImageView leftView;
    protected NetworkImageView rightView;
    protected NetworkImageView left2View;
    protected NetworkImageView right2View;
    protected NetworkImageView mid2View;

    protected Timer timer;
    protected TimerTask task;

    /**
     * Subject entries from the home response; index i matches icons[i] and labs[i].
     */
    protected JSONArray subjects;
    protected JSONArray banners;
    protected JSONArray classifies;
    protected JSONObject left;
    protected JSONObject right;
    protected JSONObject left2;
    protected JSONObject right2;
    protected JSONObject mid2;


    protected String recommend_lab;
    protected JSONArray recommends = new JSONArray();

    protected LinearLayoutManager mLayoutManager;
    protected JSONArray list = new JSONArray();
    protected GoodsAdapter adapter;

    protected ApiAsyncTask homeTask;
    protected ApiAsyncTask homeListTask;

    /**
     * Next list page to request from homelist: 1 replaces the list, and -1 means the last page
     * came back empty, so no more requests are made.
     */
    private int page = 1;
    /**
     * Sort code sent to both home and homelist; the tabs set it to 0, 1, 6 or 5.
     */
    private int sort = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handler = new HomeFragmentHandler(this);
        // The arrays are allocated before initHeaderView runs below, because it stores the header
        // views into them.
        icons = new NetworkImageView[5];
        labs = new TextView[5];

        view = getView();

        sort_view = view.findViewById(R.id.sort_view);
        line2 = view.findViewById(R.id.line2);


        tab_0 = view.findViewById(R.id.tab_0);
        tab_0.setSelected(true);
        tab_1 = view.findViewById(R.id.tab_1);
        tab_2 = view.findViewById(R.id.tab_2);
        tab_3 = view.findViewById(R.id.tab_3);
        tab_0.setOnClickListener(this);
        tab_1.setOnClickListener(this);
        tab_2.setOnClickListener(this);
        tab_3.setOnClickListener(this);


        to_top_btn = view.findViewById(R.id.to_top_btn);
        to_top_btn.setOnClickListener(this);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);

        initHeaderView();
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GoodsAdapter(list);
        adapter.setHeaderView(headerView);
        // Adapter position 0 is the header row, so goods rows start at 1 and map to list index
        // position - 1.
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position > 0) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        JSONObject goods = list.optJSONObject(position - 1);
                        // is_pdd picks the detail screen: 0 opens DetailTbActivity, 1 opens
                        // DetailPddActivity, and any other value opens DetailActivity with that
                        // value passed as isPdd.
                        int isPdd = goods.optInt("is_pdd", 0);
                        if (isPdd == 0) {
                            Intent it = new Intent(activity, DetailTbActivity.class);
                            it.putExtra("data", goods.toString());
                            startActivity(it);
                        } else if (isPdd == 1) {
                            Intent it = new Intent(activity, DetailPddActivity.class);
                            it.putExtra("data", goods.toString());
                            startActivity(it);
                        } else {
                            Intent it = new Intent(activity, DetailActivity.class);
                            it.putExtra("data", goods.toString());
                            it.putExtra("isPdd", isPdd);
                            startActivity(it);
                        }
                    }
                }
            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Intent it = new Intent(activity, VideoActivity.class);
                // The clicked view's tag carries the video value; concatenating with an empty
                // string turns a null tag into the text "null".
                it.putExtra("video", "" + v.getTag());
                startActivity(it);
            }
        });
        recyclerView.setAdapter(adapter);
        // The timer is started before the first response, so next() can run while the banner
        // adapter is still empty; its count check makes that a no-op.
        startTimer();
        homeApi();
        // Pull-to-refresh and paging are wired after the first homeApi call has been made.
        initPullRefresh();
    }

    protected void startTimer() {
        // Any previous timer is cancelled first, so a START message or a repeat call leaves only
        // one timer running.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; the page change is posted to the main-thread handler
                // and is skipped while the fragment is not visible.
                if (isVisible())
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            next();
                        }
                    });
            }
        };
        // First tick after 5 seconds, then every 5 seconds; restarting after a touch therefore
        // always waits a full 5 seconds again.
        timer.schedule(task, 5 * 1000, 5 * 1000);

    }

    @Override
    public void onDestroy() {
        // The banner timer runs on its own thread until cancelled.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Loads the whole home screen for the current sort code; also used by pull-to-refresh.
     */
    protected void homeApi() {

        ContentValues params = new ContentValues();
        params.put("sort", sort);

        homeTask = new ApiAsyncTask();
        homeTask.execute("https://api.example/api/index/home", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject resp) {
                // Runs for success and failure alike, so the refresh spinner always stops.
                swipeRefreshLayout.setRefreshing(false);
                if (code == 200) {
                    // The home response already carries page 1 of the list, so later homelist
                    // requests start at page 2.
                    page = 2;
                    banners = resp.optJSONArray("banner");
                    left = resp.optJSONObject("left");
                    right = resp.optJSONObject("right");
                    left2 = resp.optJSONObject("left2");
                    right2 = resp.optJSONObject("right2");
                    mid2 = resp.optJSONObject("mid2");



                    TextView recom_goods_lab = headerView.findViewById(R.id.recom_goods_lab);
                    recommend_lab = resp.optString("recommend_lab");
                    recom_goods_lab.setText(recommend_lab);
                    recommends = resp.optJSONArray("recommend");
                    // Only the first recommend entry is shown, and the header block is hidden when
                    // the array is missing or empty.
                    showRecommends();


                    subjects = resp.optJSONArray("subjects");
                    // Stops at whichever is shorter, the subjects array or the five icon slots;
                    // extra slots keep their old content.
                    for (int i = 0; i < subjects.length() && i < icons.length; i++) {
                        icons[i].setDefaultImageResId(R.mipmap.default_box);
                        icons[i].setErrorImageResId(R.mipmap.default_box);
                        icons[i].setImageUrl(subjects.optJSONObject(i).optString("pic"), MyApp._mImageLoader());
                        // Icons only get a click listener here, after subjects has been assigned,
                        // so onClick can read subjects for them.
                        icons[i].setOnClickListener(HomeFragment.this);
                        labs[i].setText(subjects.optJSONObject(i).optString("subject"));
                    }

                    // The list array is cleared and refilled in place because the adapter was
                    // built around this same array object.
                    Utils.clearJSONArray(list);
                    Utils.appendJSONArray(resp.optJSONArray("list"), list);
                    adapter.notifyDataSetChanged();

                    classifies = resp.optJSONArray("classify");


                    // Banners are rebuilt before the five fixed promo images; each promo view gets
                    // a "#banner#" tag so onClick treats it like a banner.
                    showBanners();
                    leftView.setImageUrl(left.optString("picture"), MyApp._mImageLoader());
                    leftView.setTag("#banner#" + left.optString("url"));
                    leftView.setOnClickListener(HomeFragment.this);
                    rightView.setImageUrl(right.optString("picture"), MyApp._mImageLoader());
                    rightView.setTag("#banner#" + right.optString("url"));
                    rightView.setOnClickListener(HomeFragment.this);

                    left2View.setImageUrl(left2.optString("picture"), MyApp._mImageLoader());
                    left2View.setTag("#banner#" + left2.optString("url"));
                    left2View.setOnClickListener(HomeFragment.this);

                    right2View.setImageUrl(right2.optString("picture"), MyApp._mImageLoader());
                    right2View.setTag("#banner#" + right2.optString("url"));
                    right2View.setOnClickListener(HomeFragment.this);

                    mid2View.setImageUrl(mid2.optString("picture"), MyApp._mImageLoader());
                    mid2View.setTag("#banner#" + mid2.optString("url"));
                    mid2View.setOnClickListener(HomeFragment.this);



                } else {
                    MyToast.Toast(msg);
                }

            }
        });
    }



/**
 * Fills the single recommended-goods card in the header from recommends[0].
 */
private void showRecommends(){
    if (recommends==null||recommends.length()==0) {
        headerView.findViewById(R.id.recom_goods).setVisibility(View.GONE);
        return ;
    }
    headerView.findViewById(R.id.recom_goods).setVisibility(View.VISIBLE);
    JSONObject goods = recommends.optJSONObject(0);

    ViewGroup recom_goods_01 = headerView.findViewById(R.id.recom_goods_01);
    recom_goods_01.setOnClickListener(this);

    NetworkImageView picture = recom_goods_01.findViewById(R.id.picture);
    picture.setErrorImageResId(R.mipmap.default_box);
    picture.setDefaultImageResId(R.mipmap.default_box);
    picture.setImageUrl(goods.optString("picture"), MyApp._mImageLoader());

    TextView title = recom_goods_01.findViewById(R.id.title);
    // A leading space is added so the ImageSpan over character 0 to 1 can replace it with a store
    // logo: tmail2 when is_tmall is 1, otherwise taobao2.
    SpannableString ss = new SpannableString(" " + goods.optString("title"));
    int tmall = goods.optInt("is_tmall", 0);
    int logo_res = tmall == 1 ? R.mipmap.tmail2 : R.mipmap.taobao2;

    Drawable d = MyApp.context().getResources().getDrawable(logo_res);
    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
    ss.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(ss);


    TextView volume = recom_goods_01.findViewById(R.id.volume);
    int iVolume = goods.optInt("volume", 0);

    // Sales count formatting, e.g. 123456 uses integer division and shows 12万, while 12345 gives
    // 1.2345 rounded to one decimal as 1.2万.
    if (iVolume >= 100000) {
        volume.setText("月销 " + iVolume / 10000 + "万");
    } else if (iVolume >= 10000) {
        // NumberFormat.getInstance follows the device locale, so the decimal separator may differ
        // from a dot.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(1);
        volume.setText("月销 " + (df.format(iVolume/10000.0)) + "万");

    } else {
        volume.setText("月销 " + iVolume);
    }

    TextView endprice = recom_goods_01.findViewById(R.id.endprice);
    endprice.setText("¥" + Utils.convertMax2Point(goods.optInt("endprice")));
    TextView price = recom_goods_01.findViewById(R.id.price);
    price.setText("淘宝价 ¥" + Utils.convertMax2Point(goods.optInt("price")));
    TextView expect = recom_goods_01.findViewById(R.id.expect);
    expect.setText("补贴：¥" + Utils.convert2Point(goods.optInt("tlj")));

    TextView coupon = recom_goods_01.findViewById(R.id.coupon);
    ViewGroup couponView = recom_goods_01.findViewById(R.id.couponView);
    int coupon_value = goods.optInt("coupon_value");
    // The coupon badge is shown only for a positive coupon_value; zero or a missing value hides
    // it.
    if (coupon_value > 0) {
        coupon.setText(Utils.convertMax2Point(coupon_value) + "元");
        couponView.setVisibility(View.VISIBLE);
    } else {
        couponView.setVisibility(View.GONE);
    }
}

    /**
     * Fetches one page of the goods list for the current sort and page, appending it or, for page
     * 1, replacing the list.
     */
    protected void homeListApi() {
        if(page == -1){
            return;
        }
        ContentValues params = new ContentValues();
        params.put("sort", sort);
        params.put("page", page);

        homeListTask = new ApiAsyncTask();
        // Keeps this request's identity so a response can tell whether homeListTask has since been
        // replaced.
        final ApiAsyncTask current = homeListTask;
        homeListTask.execute("https://api.example/api/index/homelist", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject resp) {
                // A newer request (the same page again or another tab) replaced this one.
                if (current != homeListTask) return;
                if (code == 200) {
                    JSONArray goods = resp.optJSONArray("list");

                    // Page 1 comes from a tab change, so the old list is cleared only when the
                    // response arrives and the old rows stay visible meanwhile.
                    if(page == 1){
                        Utils.clearJSONArray(list);
                    }
                    int old = list.length();
                    // The "tb_id" argument is passed so appending can compare items by that field;
                    // the count added is measured from the list length afterwards.
                    Utils.appendJSONArray(goods, list, "tb_id");

                    // A list that was empty gets a full refresh. Otherwise only the appended range
                    // is reported as inserted, after the header row.
                    if (old == 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        int added = list.length() - old;
                        // List index old is adapter position old + 1 because of the header, e.g.
                        // old 20 and 10 added reports positions 21 through 30.
                        adapter.notifyItemRangeInserted(old + 1, added);
                    }
                    if(page == 1) {
                        // After a tab change the view jumps to the first goods row, placed 37dp
                        // below the top of the RecyclerView.
                        recyclerView.scrollToPosition(1);
                        mLayoutManager.scrollToPositionWithOffset(1, Utils.dp2px(37.0F));
                    }

                    // An empty page marks the list as finished by setting page to -1; otherwise
                    // the next request asks for the following page.
                    if(goods.length() > 0) {
                        page++;
                    } else {
                        page = -1;
                    }
                } else {
                    MyToast.Toast(msg);
                }
            }
        });
    }

    private void initPullRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The adapter's refreshLevel is called before the home reload; homeApi keeps the
                // current sort code.
                adapter.refreshLevel();
                homeApi();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int lastVisibleItem;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Saved for onScrollStateChanged, which needs the last visible position when
                // scrolling stops.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Past adapter position 4 the sort bar and its line appear; past 6 the back-to-top
                // button appears.
                if(lastVisibleItem > 4)
                {
                    line2.setVisibility(View.VISIBLE);
                    sort_view.setVisibility(View.VISIBLE);
                }else{
                    line2.setVisibility(View.GONE);
                    sort_view.setVisibility(View.GONE);
                }

                if(lastVisibleItem > 6)
                {
                    to_top_btn.setVisibility(View.VISIBLE);
                }else{
                    to_top_btn.setVisibility(View.GONE);
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only once scrolling has stopped with the final adapter row,
                // header included, in view; homeListApi itself returns when page is -1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem + 1) == adapter.getItemCount()) {
                    homeListApi();
                }
            }
        });
    }


    /**
     * Advances the banner pager. With 3 banners there are 5 pages: index 4 goes to 2, index 3 goes
     * to 1, and any other index moves forward by one.
     */
    private void next() {
        if (bannersAdapter.getCount() > 1) {
            int index = bannersViewPager.getCurrentItem();
            if (index == bannersAdapter.getCount() - 1) {
                index = 2;
            } else if (index == bannersAdapter.getCount() - 2) {
                index = 1;
            } else {
                index++;
            }
            bannersViewPager.setCurrentItem(index);
        }
    }

    protected void initHeaderView() {
        // Inflated without a parent because the adapter attaches it as the list's header row.
        headerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.fragment_home_header, null);


        bannersViewPager = headerView.findViewById(R.id.banners);


        indicators = headerView.findViewById(R.id.indicators);

        headerView.findViewById(R.id.more_btn).setOnClickListener(this);


        leftView = headerView.findViewById(R.id.leftView);
        leftView.setDefaultImageResId(R.mipmap.default_left_right);
        leftView.setErrorImageResId(R.mipmap.default_left_right);
        rightView = headerView.findViewById(R.id.rightView);
        rightView.setDefaultImageResId(R.mipmap.default_left_right);
        rightView.setErrorImageResId(R.mipmap.default_left_right);

        left2View = headerView.findViewById(R.id.left2View);
        left2View.setDefaultImageResId(R.mipmap.default_activity2);
        left2View.setErrorImageResId(R.mipmap.default_activity2);

        right2View = headerView.findViewById(R.id.right2View);
        right2View.setDefaultImageResId(R.mipmap.default_activity2);
        right2View.setErrorImageResId(R.mipmap.default_activity2);

        mid2View = headerView.findViewById(R.id.mid2View);
        mid2View.setDefaultImageResId(R.mipmap.default_activity2);
        mid2View.setErrorImageResId(R.mipmap.default_activity2);



        RelativeLayout bannerBox = headerView.findViewById(R.id.bannerBox);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bannerBox.getLayoutParams();
        // Box heights scale from a 375-unit-wide design by screen width, multiplying first to keep
        // precision: width 1080 gives 1080*138/375 = 397 for the banner.
        lp.height = MyApp.width * 138 / 375;
        bannerBox.setLayoutParams(lp);

        LinearLayout subjectBox = headerView.findViewById(R.id.subjectBox);
        lp = (LinearLayout.LayoutParams) subjectBox.getLayoutParams();
        lp.height = MyApp.width * 107 / 375;
        subjectBox.setLayoutParams(lp);


        icons[0] = headerView.findViewById(R.id.icon1);
        icons[1] = headerView.findViewById(R.id.icon2);
        icons[2] = headerView.findViewById(R.id.icon3);
        icons[3] = headerView.findViewById(R.id.icon4);
        icons[4] = headerView.findViewById(R.id.icon5);
        labs[0] = headerView.findViewById(R.id.lab1);
        labs[1] = headerView.findViewById(R.id.lab2);
        labs[2] = headerView.findViewById(R.id.lab3);
        labs[3] = headerView.findViewById(R.id.lab4);
        labs[4] = headerView.findViewById(R.id.lab5);



        LinearLayout subject2Box = headerView.findViewById(R.id.subject2Box);
        lp = (LinearLayout.LayoutParams) subject2Box.getLayoutParams();
        lp.height = MyApp.width * 134 / 375;
        subject2Box.setLayoutParams(lp);



        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        // Clearing all listeners and then removing and re-adding this one leaves exactly one
        // page-change listener even if the header is set up again.
        bannersViewPager.clearOnPageChangeListeners();

        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);


    }

    /**
     * 广告
     */
    private void showBanners() {
        // Banner views are built with getActivity() as context, so nothing is built once the
        // fragment is detached.
        if (!isAdded()) {
            return;
        }
        bannerViews.clear();

        // with more than one banner, pad both ends for circular paging
        int pageCount = banners.length() <= 1 ? banners.length() : banners.length() + 2;
        for (int i = 0; i < pageCount; i++) {
            int index;
            if (banners.length() <= 1) {
                index = i;
            } else if (i == banners.length() + 1) {
                index = 0;
            } else if (i == 0) {
                index = banners.length() - 1;
            } else {
                index = i - 1;
            }
            NetworkImageView itemView = new NetworkImageView(getActivity());
            itemView.setDefaultImageResId(R.mipmap.default_banner);
            itemView.setErrorImageResId(R.mipmap.default_banner);
            itemView.setImageUrl(banners.optJSONObject(index).optString("picture"), MyApp._mImageLoader());

            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            itemView.setLayoutParams(params);
            itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            itemView.setTag("#banner#" + banners.optJSONObject(index).optString("url"));
            itemView.setOnClickListener(this);
            itemView.setOnTouchListener(this);
            bannerViews.add(itemView);
        }
        // Setting the adapter again makes the pager rebuild its pages from the new bannerViews.
        bannersViewPager.setAdapter(bannersAdapter);
        if(banners.length() > 1)
            bannersViewPager.setCurrentItem(1, false);

        tag_init();
    }

    /**
     * Rebuilds the dot indicators, one per real banner, with the first selected; sizes and margins
     * are raw pixels.
     */
    private void tag_init() {
        indicators.removeAllViews();

        indicatorViews = new View[banners.length()];
        for (int i = 0; i < banners.length(); i++) {
            indicatorViews[i] = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            layoutParams.setMargins(15, 5, 15, 5);
            indicatorViews[i].setLayoutParams(layoutParams);
            indicatorViews[i].setBackgroundResource(R.drawable.radio_selector);
            if (i == 0) {
                indicatorViews[i].setSelected(true);
            } else {
                indicatorViews[i].setSelected(false);
            }
            indicators.addView(indicatorViews[i]);
        }
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.e("OnPageChangeListener", "onPageSelected:" + position);
            // All dots are cleared first; the index checks keep padding positions from selecting a
            // dot that does not exist.
            if (indicatorViews != null) {
                for (int i = 0; i < indicatorViews.length; i++) {
                    indicatorViews[i].setSelected(false);
                }
                if (position == bannerViews.size() + 2) {
                    if (indicatorViews.length > 0)
                        indicatorViews[0].setSelected(true);
                } else if (position == 0) {
                    if (bannerViews.size() - 1 < indicatorViews.length)
                        indicatorViews[bannerViews.size() - 1].setSelected(true);
                } else {
                    if (position - 1 < indicatorViews.length)
                        indicatorViews[position - 1].setSelected(true);
                }
            }

            // Landing on a padding page jumps without animation to the real page with the same
            // image: with 5 pages, page 0 goes to 3 and page 4 goes to 1. That jump calls
            // onPageSelected again, which then marks the right dot.
            if (position < 1 && bannerViews.size() >= 2) {
                bannersViewPager.setCurrentItem(bannerViews.size() - 2, false);
            } else if (position > bannerViews.size() - 2) {
                bannersViewPager.setCurrentItem(1, false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Serves the prebuilt views in bannerViews as pager pages, so each page object is the view
     * itself.
     */
    private class BannersAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Guarded because bannerViews may have been rebuilt with fewer views than the pager
            // still holds.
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
            // A banner view may still be attached from an earlier adapter pass, and a view cannot
            // be added to a second parent, so it is detached first.
            if (view.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                viewGroup.removeView(view);
            }

            container.addView(view);
            return view;
        }
    }

    /**
     * Routes every click in the fragment: subject icons by identity, then tag prefixes, then view
     * ids.
     */
    @Override
    public void onClick(View v)

    {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Subject icons are matched by identity first. Index i is also the subject's index in
        // subjects, and the link is fetched before jumping. An icon left from a longer list of
        // subjects has none.
        for (int i = 0; i < icons.length; i++) {
            // The i < subjects.length() check skips an icon slot that the current subjects array
            // does not cover.
            if (icons[i] == v && i < subjects.length()) {
                String subject = subjects.optJSONObject(i).optString("subject");

                ContentValues params = new ContentValues();
                params.put("subject", subject);

                subjectTask = new ApiAsyncTask();
                subjectTask.execute("https://api.example/api/index/subjectlink", params, new ApiAsyncTask.OnApiListener() {
                    @Override
                    public void completionHandler(int code, String msg, JSONObject resp) {
                        if (code == 200) {
                            String open = resp.optString("open");
                            String link = resp.optString("link");
                            String link_pdd = resp.optString("link_pdd");
                            // The subject link request finishes after this method has returned, so
                            // the jump uses the activity captured before the request.
                            JumpUtils.jump2(activity, link, open, link_pdd);
                        } else {
                            MyToast.Toast(msg);
                        }
                    }
                });
                return;
            }
        }

        // Concatenation turns a null tag into "null", which matches neither prefix and falls
        // through to the id checks.
        String tag = v.getTag() + "";
        if (tag.startsWith("#banner#")) {
            // "#banner#" is 8 characters, so substring(8) is the URL stored on the banner or promo
            // view.
            JumpUtils.jump(activity, tag.substring(8));
        } else if (tag.startsWith("#classify#")) {
            // "#classify#" is 10 characters; the rest is parsed as an index into classifies, and
            // that entry's classify field is appended to an in-app list link.
            int index = Integer.valueOf(tag.substring(10));
            String classify = classifies.optJSONObject(index).optString("classify");
            JumpUtils.jump(activity, "tbk://list/classify=" + classify);
        }
        else if (v.getId() == R.id.to_top_btn) {

            recyclerView.scrollToPosition(0);

        } else if (v.getId() == R.id.more_btn) {

            Intent it = new Intent(activity, RecommendsActivity.class);
            it.putExtra("title",recommend_lab);
            activity.startActivity(it);

        }  else if (v.getId() == R.id.recom_goods_01) {

            Intent it = new Intent(activity, Detail2Activity.class);
            // The card only gets this listener in showRecommends when recommends has at least one
            // entry.
            it.putExtra("data", recommends.opt(0).toString());
            activity.startActivity(it);

        } else if (v.getId() == R.id.tab_0) {
            tab_0.setSelected(true);
            tab_1.setSelected(false);
            tab_2.setSelected(false);
            tab_3.setSelected(false);
            // Each tab selects only itself, sets its sort code and resets page to 1, so
            // homeListApi replaces the list.
            sort = 0;
            page = 1;

            homeListApi();
        }else if (v.getId() == R.id.tab_1) {
            tab_0.setSelected(false);
            tab_1.setSelected(true);
            tab_2.setSelected(false);
            tab_3.setSelected(false);
            sort = 1;
            page = 1;

            homeListApi();
        }else if (v.getId() == R.id.tab_2) {
            tab_0.setSelected(false);
            tab_1.setSelected(false);
            tab_2.setSelected(true);
            tab_3.setSelected(false);
            sort = 6;
            page = 1;

            homeListApi();
        }else if (v.getId() == R.id.tab_3) {
            tab_0.setSelected(false);
            tab_1.setSelected(false);
            tab_2.setSelected(false);
            tab_3.setSelected(true);
            sort = 5;
            page = 1;

            homeListApi();
        }




    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.e("HomeFragmentHandler", "HomeFragmentHandler:onTouch:" + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("HomeFragmentHandler", "HomeFragmentHandler:onTouch:" + "ACTION_DOWN");
                handler.sendEmptyMessage(STOP);
                break;
            case MotionEvent.ACTION_UP:
                Log.e("HomeFragmentHandler", "HomeFragmentHandler:onTouch:" + "ACTION_UP");
                handler.sendEmptyMessage(START);
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.e("HomeFragmentHandler", "HomeFragmentHandler:onTouch:" + "ACTION_CANCEL");
                handler.sendEmptyMessage(START);
                break;

        }
        return false;
    }


    private ApiAsyncTask subjectTask;


    /**
     * Holds the fragment weakly so queued START/STOP messages do not keep it alive.
     */
    private static class HomeFragmentHandler extends Handler {
        private WeakReference<HomeFragment> homeFragment;

        HomeFragmentHandler(HomeFragment fragment) {
            homeFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            HomeFragment thisFragment = homeFragment.get();
            switch (msg.what) {
                // STOP only cancels the timer; a later START builds a new Timer, because a
                // cancelled Timer cannot be scheduled again.
                case STOP:
                    Log.e("HomeFragmentHandler", "HomeFragmentHandler:STOP");
                    if (thisFragment.timer != null) {
                        thisFragment.timer.cancel();
                    }
                    break;
                case START:
                    Log.e("HomeFragmentHandler","HomeFragmentHandler:START");
                    thisFragment.startTimer();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
