/*
 * Paged product list, filtered by intent extras (classify, activity, shop_id, good_id, seller),
 * with sort tabs, category chips, pull-to-refresh, infinite scroll and a back-to-top button. Every
 * load goes through listApi, which owns the page counter and, through the apiAsyncTask field,
 * ignores responses to requests that a newer one has replaced. Category chips are built once from
 * the first response that contains them; later chip taps only change classify and reload. Tapping
 * an item opens one of three detail screens, chosen by its is_pdd value.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tbk.taoquan.R;
import com.tk.daka0401.adapter.GoodsAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends BaseActivity implements View.OnClickListener{
    protected TextView titleTv;

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected LinearLayoutManager mLayoutManager;
    protected View to_top_btn;
    /**
     * Backing data for the adapter. It is cleared and appended in place, never reassigned, and
     * item clicks index into it by adapter position.
     */
    protected JSONArray list = new JSONArray();

    protected View classify_scrollView;
    protected View classify_line;
    protected View sort_box_view;
    protected View sort_box_line;

    protected String classify;
    protected String activity;
    /**
     * Sort code sent to the server; the tabs set 0, 1, 6 and 5.
     */
    protected int sort = 0;
    protected String shop_id = "";
    protected String good_id = "";
    protected String seller = "";

    protected View tab_0;
    protected View tab_1;
    protected View tab_2;
    protected View tab_3;

    /**
     * Stays empty until a response carries classifies; after that the chips are never rebuilt.
     */
    protected JSONArray classifies = new JSONArray();
    protected LinearLayout classify_view;

    protected View help_btn;
    protected String help_link = "";

    /**
     * The most recent request; completion handlers compare themselves against it to detect stale
     * responses.
     */
    protected ApiAsyncTask apiAsyncTask;

    /**
     * Next page to request, starting at 1; -1 means the last request returned nothing, so no
     * further pages are fetched until a reload resets it.
     */
    protected int page;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        classify_scrollView = findViewById(R.id.classify_scrollView);
        classify_line = findViewById(R.id.classify_line);
        sort_box_view = findViewById(R.id.sort_box_view);
        sort_box_line = findViewById(R.id.sort_box_line);

        Intent intent = getIntent();
        if (intent != null) {
            classify = intent.getStringExtra("classify");
            activity = intent.getStringExtra("activity");
            shop_id = intent.getStringExtra("shop_id");
            good_id = intent.getStringExtra("good_id");
            seller = intent.getStringExtra("seller");

            String show_classify = intent.getStringExtra("show_classify");
            String show_sort = intent.getStringExtra("show_sort");
            // "-1" in show_classify or show_sort hides that bar and its divider.
            if ("-1".equals(show_classify)) {
                classify_scrollView.setVisibility(View.GONE);
                classify_line.setVisibility(View.GONE);
            }
            if ("-1".equals(show_sort)) {
                sort_box_view.setVisibility(View.GONE);
                sort_box_line.setVisibility(View.GONE);
            }
            // When both bars are hidden, sort_box_line is shown again so a single divider remains.
            if ("-1".equals(show_classify) && "-1".equals(show_sort)) {
                sort_box_line.setVisibility(View.VISIBLE);
            }
        }

        TextView titleTv = findViewById(R.id.titleTv);
        classify_view = findViewById(R.id.classify_view);

        help_btn = findViewById(R.id.help_btn);

        // Title priority is classify, then activity, then seller, then a fixed label for good_id;
        // shop_id alone keeps the layout's default title.
        if (!TextUtils.isEmpty(classify)) {
            titleTv.setText(classify);
        } else if (!TextUtils.isEmpty(activity)) {
            titleTv.setText(activity);
        } else if (!TextUtils.isEmpty(seller)) {
            titleTv.setText(seller);
        } else if (!TextUtils.isEmpty(good_id)) {
            titleTv.setText("相关推荐");
        }

        tab_0 = findViewById(R.id.tab_0);
        // Matches the default sort of 0.
        tab_0.setSelected(true);
        tab_1 = findViewById(R.id.tab_1);
        tab_2 = findViewById(R.id.tab_2);
        tab_3 = findViewById(R.id.tab_3);

        tab_0.setOnClickListener(this);
        tab_1.setOnClickListener(this);
        tab_2.setOnClickListener(this);
        tab_3.setOnClickListener(this);

        to_top_btn = findViewById(R.id.to_top_btn);
        to_top_btn.setOnClickListener(this);

        findViewById(R.id.back_btn).setOnClickListener(this);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator()); //设置动画
        adapter = new GoodsAdapter(list);
        adapter.setSearch(true);
        adapter.setHasStableIds(true);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // is_pdd 0 opens the Tb detail screen and 1 the Pdd detail screen; any other value
                // goes to the generic DetailActivity, which also receives the value.
                JSONObject jObj = list.optJSONObject(position);
                int is_pdd = jObj.optInt("is_pdd", 0);
                if (is_pdd == 0) {
                    Intent intent = new Intent(ListActivity.this, DetailTbActivity.class);
                    intent.putExtra("data", jObj.toString());
                    startActivity(intent);
                } else if (is_pdd == 1) {
                    Intent intent = new Intent(ListActivity.this, DetailPddActivity.class);
                    intent.putExtra("data", jObj.toString());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ListActivity.this, DetailActivity.class);
                    intent.putExtra("data", jObj.toString());
                    intent.putExtra("isPdd", is_pdd);
                    startActivity(intent);
                }
            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListActivity.this, VideoActivity.class);
                // The video reference is read from the tapped view's tag and converted to a
                // string.
                intent.putExtra("video", "" + v.getTag());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        initPullRefresh();

        // Loads page 1 once all views and listeners are ready.
        listApi(true);
    }

    protected void listApi(boolean first_page) {
        if (first_page) {
            page = 1;
        }
        // page is -1 once the server returned an empty page
        if (page == -1) return;
        // Page and sort are always sent; each filter is sent only when it is non-empty.
        ContentValues params = new ContentValues();
        params.put("page", page);
        if (!TextUtils.isEmpty(classify)) {
            params.put("classify", classify);
        }
        if (!TextUtils.isEmpty(activity)) {
            params.put("activity", activity);
        }
        if (!TextUtils.isEmpty(shop_id)) {
            params.put("shop_id", shop_id);
        }
        if (!TextUtils.isEmpty(good_id)) {
            params.put("good_id", good_id);
        }
        if (!TextUtils.isEmpty(seller)) {
            params.put("seller", seller);
        }
        params.put("sort", sort);
        apiAsyncTask = new ApiAsyncTask();
        // Captured so that the callback can tell whether it still belongs to the latest request.
        final ApiAsyncTask current = apiAsyncTask;
        apiAsyncTask.execute("https://service.example/api/index/list", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String msg, JSONObject jObj) {
                // A newer request (the same page again, another tab or a refresh) replaced this one.
                if (current != apiAsyncTask) return;
                // The refresh spinner stops on errors as well as on success.
                swipeRefreshLayout.setRefreshing(false);
                if (state == 200) {
                    JSONArray data_classifies = jObj.optJSONArray("classifies");
                    // Chips are set up only the first time a non-empty classifies array arrives.
                    if (classifies.length() == 0 && data_classifies != null && data_classifies.length() > 0) {
                        classify_scrollView.setVisibility(View.VISIBLE);
                        classify_line.setVisibility(View.VISIBLE);
                       classifies = data_classifies;
                       classifiesViewSet();
                    }
                    // Page 1 replaces the list contents and reads the help link again. The help
                    // button is only ever shown here, never hidden.
                    if (page == 1) {
                        Utils.clearJSONArray(list);
                        help_link = jObj.optString("help");
                        if (!TextUtils.isEmpty(help_link)) {
                            help_btn.setVisibility(View.VISIBLE);
                            help_btn.setOnClickListener(ListActivity.this);
                        }
                    }
                    // The inserted count is measured from list after appendJSONArray, not from
                    // f_list. For example, if list had 20 items and now has 35, rows 20 to 34 are
                    // announced as inserted.
                    int start_pos = list.length();
                    JSONArray f_list = jObj.optJSONArray("list");
                    Utils.appendJSONArray(f_list, list, "tb_id");
                    // An empty list before the append, such as after a reload, needs a full
                    // refresh instead of a range insert.
                    if (start_pos == 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyItemRangeInserted(start_pos, list.length() - start_pos);
                    }
                    // A non-empty page moves to the next page; an empty one sets -1 so that
                    // scrolling stops requesting.
                    if (f_list.length() > 0) page++;
                    else page = -1;
                } else MyToast.Toast(msg);
            }
        });
    }

    /**
     * Adds one bold TextView per category, all sharing one LayoutParams, and selects the first.
     * Taps go to listener.
     */
    protected void classifiesViewSet() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i =0; i < classifies.length(); i++) {
            TextView tv =  new TextView(this);
            tv.setText(classifies.optString(i));
            tv.setTextColor(getResources().getColorStateList(R.color.tab_btn));
            tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tv.setPadding(25,0,25,0);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(lp);
            tv.setOnClickListener(listener);
            classify_view.addView(tv);
            if (i == 0) tv.setSelected(true);
        }
    }

    /**
     * Deselects every chip, selects the tapped one, makes its text the classify filter and reloads
     * from page 1.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                int child_count = classify_view.getChildCount();
                for (int i = 0; i < child_count; i++) {
                    View child = classify_view.getChildAt(i);
                    child.setSelected(false);
                }
                TextView tv = (TextView) v;
                tv.setSelected(true);
                classify = tv.getText().toString();
                listApi(true);
            }
        }
    };

    /**
     * Pull-to-refresh reloads page 1; the scroll listener handles the back-to-top button and
     * loading more.
     */
    private void initPullRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listApi(true);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // lastVisibleItem is updated only while scrolling, and the idle check below reads
                // it.
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // The back-to-top button appears once an item past index 10 is visible.
                if (lastVisibleItem > 10) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else to_top_btn.setVisibility(View.GONE);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page when scrolling stops with the last row visible. For example,
                // with 20 items and lastVisibleItem 19, 19 + 1 equals 20, so listApi(false) runs.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisibleItem + 1 == adapter.getItemCount()) {
                    listApi(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_btn:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "规则说明");
                intent.putExtra("url", help_link);
                startActivity(intent);
                break;
            case R.id.to_top_btn:
                recyclerView.scrollToPosition(0);
                break;
            case R.id.back_btn:
                finish();
                break;
            // Each tab selects itself, clears the other three, sets its sort code and reloads from
            // page 1.
            case R.id.tab_0:
                tab_0.setSelected(true);
                tab_1.setSelected(false);
                tab_2.setSelected(false);
                tab_3.setSelected(false);
                sort = 0;
                listApi(true);
                break;
            case R.id.tab_1:
                tab_0.setSelected(false);
                tab_1.setSelected(true);
                tab_2.setSelected(false);
                tab_3.setSelected(false);
                sort = 1;
                listApi(true);
                break;
            case R.id.tab_2:
                tab_0.setSelected(false);
                tab_1.setSelected(false);
                tab_2.setSelected(true);
                tab_3.setSelected(false);
                sort = 6;
                listApi(true);
                break;
            case R.id.tab_3:
                tab_0.setSelected(false);
                tab_1.setSelected(false);
                tab_2.setSelected(false);
                tab_3.setSelected(true);
                sort = 5;
                listApi(true);
                break;
        }
    }
}
