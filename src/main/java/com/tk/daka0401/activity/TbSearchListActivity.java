/*
 * Shows a paged goods list for an optional search keyword, with four sort tabs, a coupon-only
 * switch, pull-to-refresh and load-more on scrolling. A non-empty keyword is also appended to the
 * search history, kept as a JSON array string in the "history" preferences. Every load goes
 * through listApi, which keeps the next page number in page (-1 once the server returns an empty
 * page). It also remembers the newest request, so replies from replaced requests are ignored. Tab
 * clicks, the switch and pull-to-refresh restart at page 1, and stopping a scroll on the last row
 * asks for the next page.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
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
import org.json.JSONException;
import org.json.JSONObject;

public class TbSearchListActivity extends BaseActivity implements View.OnClickListener {
    protected TextView titleTv;
    protected View tab_0, tab_1, tab_2, tab_3;
    protected View to_top_btn;
    protected Switch coupon_selector;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Shared with the adapter, which reads its rows from it; listApi clears and appends into this
     * same array rather than replacing it.
     */
    protected JSONArray list = new JSONArray();
    protected ApiAsyncTask apiAsyncTask;
    protected String keyword;
    /**
     * page is the next page to request: 1 after a reset and -1 once a reply came back empty. sort
     * is sent with every request except when tab_1 is selected.
     */
    protected int page, sort = 0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_search_list);

        Intent intent = getIntent();
        if (intent != null) {
            this.keyword = intent.getStringExtra("keyword");
        }
        //save json string to preference
        if (!TextUtils.isEmpty(keyword)) {
            SharedPreferences sp = getSharedPreferences("history", MODE_PRIVATE);
            SharedPreferences.Editor spEdit = sp.edit();
            //get JSONArray
            String json_str = sp.getString("json_words", "[]");
            JSONArray arr;
            try {
                arr = new JSONArray(json_str);
            } catch (JSONException e) {
                e.printStackTrace();
                arr = new JSONArray();
            }
            //put new keyword
            if (arr.length() == 0 || !keyword.equals(arr.optString(arr.length() - 1))) {
                arr.put(keyword);
            }
            //remove first if exceed 30
            if (arr.length() > 30 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                arr.remove(0);
            }

            spEdit.putString("json_words", arr.toString());
            spEdit.apply();
        }

        titleTv = findViewById(R.id.titleTv);
        titleTv.setText(keyword);

        coupon_selector = findViewById(R.id.coupon_selector);
        // Any change of the switch reloads from page 1, so has_coupon is added to or dropped from
        // the request.
        coupon_selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listApi(true);
            }
        });

        tab_0 = findViewById(R.id.tab_0);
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

        // The coupon row is shown only for keyword searches, matching listApi, which sends
        // has_coupon only when a keyword exists.
        if (!TextUtils.isEmpty(keyword)) {
            findViewById(R.id.coupon_view).setVisibility(View.VISIBLE);
            findViewById(R.id.coupon_line).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.back_btn).setOnClickListener(this);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //对应recycleview
        adapter = new GoodsAdapter(list);
        if (!TextUtils.isEmpty(keyword)) {
            adapter.setSearch(true);
        }
        adapter.setHasStableIds(true);
        // is_pdd chooses the detail screen: 0 opens DetailTbActivity, 1 opens DetailPddActivity,
        // and any other value opens DetailActivity, which also gets that value as isPdd. Each
        // screen receives the row as JSON text under "data".
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int idx) {
                JSONObject obj = list.optJSONObject(idx);
                if (obj != null) {
                    int is_pdd = obj.optInt("is_pdd", 0);
                    if (is_pdd == 0) {
                        Intent intent = new Intent(TbSearchListActivity.this, DetailTbActivity.class);
                        intent.putExtra("data", obj.toString());
                        startActivity(intent);
                    } else if (is_pdd == 1) {
                        Intent intent = new Intent(TbSearchListActivity.this, DetailPddActivity.class);
                        intent.putExtra("data", obj.toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(TbSearchListActivity.this, DetailActivity.class);
                        intent.putExtra("data", obj.toString());
                        intent.putExtra("isPdd", is_pdd);
                        startActivity(intent);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        //上下拉动更新
        initPullRefresh();
        //开始拉去加载更多
        listApi(true);

    }

    // 获取定向商品列表
    protected void listApi(boolean reset) {
        // With reset false the current page is reused, so once page is -1 no further requests go
        // out until a reset sets it back to 1.
        if (reset) {
            page = 1;
        }
        if (page == -1) {  //forbid pulling-next-page
            return;
        }

        ContentValues postData = new ContentValues();
        postData.put("page", page);
        if (!TextUtils.isEmpty(keyword)) {
            postData.put("keyword", keyword);
        }
        if (!TextUtils.isEmpty(keyword) && coupon_selector.isChecked()) {
            postData.put("has_coupon", 1);
        }
        apiAsyncTask = new ApiAsyncTask();
        // Keeping a local copy lets the callback check whether this request is still the newest
        // one stored in apiAsyncTask.
        final ApiAsyncTask current = apiAsyncTask;
        String url = "https://api.shop.example/api/index/list";
        // When tab_1 is selected the request goes to the localsearch endpoint without sort; the
        // other tabs send sort to the list endpoint.
        if (tab_1.isSelected()) {
            url = "https://api.shop.example/api/index/localsearch";
        } else {
            postData.put("sort", sort);
        }
        apiAsyncTask.execute(url, postData, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int rspCode, String msg, JSONObject rsp) {
                // A newer request (the same page again, another tab or a refresh) replaced this one.
                if (current != apiAsyncTask) return;
                // Only the current request stops the refresh spinner, because replaced requests
                // return before reaching this line.
                swipeRefreshLayout.setRefreshing(false);
                if (rspCode == 200) {
                    //refresh
                    if (page == 1) {
                        //remove old
                        Utils.clearJSONArray(list);
                    }
                    // page is read when the reply arrives and is 1 only after a reset or on the
                    // first load, so old rows are dropped only then.
                    int array_start = list.length();

                    JSONArray newArr = rsp.optJSONArray("list");
                    //append newArr to list
                    Utils.appendJSONArray(newArr, list, "tb_id");
                    // Counting the length before and after makes the insert range match however
                    // many rows appendJSONArray actually added. For example, 20 rows plus a page
                    // of 20 gives notifyItemRangeInserted(20, 20), while an empty list beforehand
                    // gets a full refresh.
                    if (array_start == 0) {  //need whole-list-refresh
                        adapter.notifyDataSetChanged();
                    } else {
                        int inserted = list.length() - array_start;
                        adapter.notifyItemRangeInserted(array_start, inserted);
                    }

                    // An empty page marks the end of the data: page goes 1, 2, 3 while pages have
                    // rows, then becomes -1.
                    if (newArr.length() > 0) {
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

    //for pull refresh
    private void initPullRefresh() {
        //pull refresh, for RefreshLayout
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listApi(true);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem = 0;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // lastVisibleItem comes from onScrolled. For example, with 20 rows and index 19
                // visible, 19 + 1 == 20, so the next page is requested when scrolling stops there.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    listApi(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager(); //获取最后一个可见的itemPosition
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // The jump-to-top button appears only once the last visible row index passes 10.
                if (lastVisibleItem > 10) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    to_top_btn.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.tab_0:
                tab_0.setSelected(true);
                tab_1.setSelected(false);
                tab_2.setSelected(false);
                tab_3.setSelected(false);
                // Each tab selects only itself and sets its sort value (0, 1, 6 and 5 for tab_0 to
                // tab_3) before reloading from page 1.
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
            case R.id.to_top_btn:
                recyclerView.scrollToPosition(0);
                break;
        }
    }
}
