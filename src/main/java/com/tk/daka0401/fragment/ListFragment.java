/*
 * Shows a paged, sortable product list in a RecyclerView and opens a detail or video screen when a
 * row is tapped. The isPdd argument decides which list endpoint is queried, which detail activity
 * opens, and whether the coupon filter and first tab label change. Every load goes through
 * listApi. Swipe-to-refresh, the coupon switch and the four sort tabs restart at page 1, and
 * scrolling to the last row fetches the next page. Responses fill the shared list array in place,
 * and page holds the next page to request, with -1 meaning there are no more pages.
 */
package com.tk.daka0401.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.VideoActivity;
import com.tk.daka0401.adapter.GoodsAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Selects the data source: values 1 to 4 each pick their own endpoint in listApi, any other
     * value uses the default one, and values above 2 hide the coupon filter.
     */
    protected int isPdd = 0;
    /**
     * Inflated once and kept across view re-creation, so later onCreateView calls return the same
     * tree instead of inflating again.
     */
    protected View view;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Backing data for the adapter; listApi's handler clears and appends to it in place rather
     * than replacing it.
     */
    protected JSONArray list = new JSONArray();
    /**
     * Next page to request: 1 after a refresh, incremented after each non-empty page, and -1 once
     * a page comes back empty, which blocks further loads until a refresh.
     */
    protected int page;
    /**
     * Sort code sent with every request; the tabs set it to 0, 1, 6 or 5.
     */
    protected int sort = 0;
    protected String keyword;
    protected int opt_id;
    protected String classify;
    protected String shop_id = "";
    protected View to_top_btn;
    protected View tab_0;
    protected View tab_1;
    protected View tab_2;
    protected TextView tab_tv_1;
    protected View tab_3;
    protected Switch coupon_selector;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read on every call, but the widgets below are set up only the first time,
        // while view is still null.
        Bundle bundle = getArguments();
        isPdd = bundle.getInt("isPdd");
        keyword = bundle.getString("keyword", null);
        opt_id = bundle.getInt("opt_id", 0);
        classify = bundle.getString("classify", null);
        shop_id = bundle.getString("shop_id", null);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, null);
            // Sources 3 and 4 have no coupon filter row, so it is hidden for them.
            if (isPdd > 2) {
                view.findViewById(R.id.coupon_view).setVisibility(View.GONE);
                view.findViewById(R.id.coupon_line).setVisibility(View.GONE);
            }
            tab_tv_1 = view.findViewById(R.id.tab_tv_1);
            // Only sources 3 and 4 relabel the first sort tab; other sources keep the layout's
            // text.
            if (isPdd == 3) {
                tab_tv_1.setText("折扣");
            } else if (isPdd == 4) {
                tab_tv_1.setText("佣金");
            }
            tab_0 = view.findViewById(R.id.tab_0);
            tab_0.setSelected(true);
            tab_1 = view.findViewById(R.id.tab_1);
            tab_2 = view.findViewById(R.id.tab_2);
            tab_3 = view.findViewById(R.id.tab_3);
            tab_0.setOnClickListener(this);
            tab_1.setOnClickListener(this);
            tab_2.setOnClickListener(this);
            tab_3.setOnClickListener(this);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            recyclerView = view.findViewById(R.id.recyclerView);
            to_top_btn = view.findViewById(R.id.to_top_btn);
            to_top_btn.setOnClickListener(this);
            coupon_selector = view.findViewById(R.id.coupon_selector);
            // Toggling the coupon filter reloads from page 1; listApi reads the switch state to
            // decide whether to send has_coupon.
            coupon_selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listApi(true);
                }
            });
        }
        // A cached view can still be attached to the container from an earlier onCreateView, so it
        // is detached before being returned again.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view); //解决错误：The specified child already has a parent. You must call removeView() on the child's parent first
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity act = getActivity();
        if (act == null) {
            return;
        }
        mLayoutManager = new LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator()); //这句就是添加动画的
        // The adapter is built over list, and the notify calls in listApi's handler make new rows
        // appear.
        adapter = new GoodsAdapter(list);
        // A non-empty keyword marks this list as search results in the adapter.
        if (!TextUtils.isEmpty(keyword)) {
            adapter.setSearch(true);
        }
        adapter.setHasStableIds(true);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Activity act1 = getActivity();
                if (act1 == null) {
                    return;
                }
                // The click position indexes straight into list. Sources 0 and 1 have their own
                // detail screens, and every other value shares DetailActivity and passes isPdd
                // along with the row.
                if (isPdd == 0) {
                    Intent intent = new Intent(act1, DetailTbActivity.class);
                    intent.putExtra("data", list.optJSONObject(position).toString());
                    startActivity(intent);
                } else if (isPdd == 1) { //拼多多
                    Intent intent = new Intent(act1, DetailPddActivity.class);
                    intent.putExtra("data", list.optJSONObject(position).toString());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(act1, DetailActivity.class);
                    intent.putExtra("data", list.optJSONObject(position).toString());
                    intent.putExtra("isPdd", isPdd);
                    startActivity(intent);
                }
            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Intent intent = new Intent(activity, VideoActivity.class);
                // The clicked view's tag carries the video reference, turned into a string by
                // concatenation.
                intent.putExtra("video", "" + v.getTag());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        initPullRefresh();
        // First load of page 1, made after the adapter is attached.
        listApi(true);
    }

    private void initPullRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listApi(true);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll and read when scrolling stops, so the stop check uses the
            // latest position.
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when scrolling stops with the final row visible. For
                // example, with 20 items, lastVisibleItem 19 gives 19 + 1 == 20 and calls
                // listApi(false).
                if (newState == RecyclerView.SCROLL_STATE_IDLE //SCROLL_STATE_IDLE是当屏幕停止滚动时为0；
                        && (lastVisibleItem + 1) == adapter.getItemCount()) {
                    listApi(false);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // The back-to-top button appears once the last visible row is past position 10,
                // that is from position 11 on, and hides again below that.
                if (lastVisibleItem > 10) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    to_top_btn.setVisibility(View.GONE);
                }
            }
        });

    }

    protected void listApi(boolean refresh) {
        // A refresh resets to page 1. A non-refresh call keeps page, so after an empty page has
        // set it to -1 the call returns without a request.
        if (refresh) {
            page = 1;
        }
        if (page == -1) {
            return;
        }
        ContentValues params = new ContentValues();
        params.put("page", page);
        if (!TextUtils.isEmpty(classify)) {
            params.put("classify", classify);
        }
        if (!TextUtils.isEmpty(keyword)) {
            params.put("keyword", keyword);
        }
        if (!TextUtils.isEmpty(shop_id)) {
            params.put("shop_id", shop_id);
        }
        // opt_id is sent only for sources above 0.
        if (isPdd > 0) {
            params.put("opt_id", opt_id);
        }
        params.put("sort", sort);
        // Default endpoint, used for isPdd 0 and any value outside 1 to 4.
        String url = "https://api.example/api/index/list2";
        if (isPdd == 1) {
            url = "https://api.example/api/pdd/list";
        } else if (isPdd == 2) {
            url = "https://api.example/api/jd/list";
        } else if (isPdd == 3) {
            url = "https://api.example/api/wph/list";
        } else if (isPdd == 4) {
            url = "https://api.example/api/sn/list";
        }
        // The has_coupon filter is added only while the switch exists and is on.
        if (coupon_selector != null && coupon_selector.isChecked()) {
            params.put("has_coupon", 1);
        }

        // Reassigning apiAsyncTask marks this request as the latest one; the handler compares the
        // field against the copy captured in current.
        apiAsyncTask = new ApiAsyncTask();
        final ApiAsyncTask current = apiAsyncTask;
        apiAsyncTask.execute(url, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int errcode, String errmsg, JSONObject result) {
                // A newer request (the same page again, another tab or a refresh) replaced this one.
                if (current != apiAsyncTask) return;
                swipeRefreshLayout.setRefreshing(false);
                if (errcode == 200) {
                    // page still holds the requested page here, because it only advances below, so
                    // a page-1 reply replaces the list instead of extending it.
                    if (page == 1) {
                        Utils.clearJSONArray(list);
                    }
                    int oldlen = list.length();
                    JSONArray rows = result.optJSONArray("list");
                    Utils.appendJSONArray(rows, list, "tb_id");
                    // An empty list before appending, such as after a page-1 clear, gets a full
                    // rebind instead of a range insert.
                    if (oldlen == 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // change is measured from list's new length rather than rows.length(), so
                        // it matches what appendJSONArray actually added. For example, 20 old rows
                        // growing to 38 inserts 18 rows at position 20.
                        int change = list.length() - oldlen;
                        adapter.notifyItemRangeInserted(oldlen, change);
                    }
                    // An empty page ends paging by setting page to -1; otherwise page moves to the
                    // next number, for example from 1 to 2.
                    if (rows.length() > 0) {
                        page++;
                    } else {
                        page = -1;
                    }
                } else {
                    // A failure leaves list and page unchanged, so the next trigger asks for the
                    // same page again.
                    MyToast.Toast(errmsg);
                }
            }
        });
    }

    /**
     * Each tab marks itself selected, clears the other three, stores its sort code and reloads
     * from page 1.
     */
    @Override
    public void onClick(View v) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        if (v.getId() == R.id.to_top_btn) {
            recyclerView.scrollToPosition(0);
        } else if (v.getId() == R.id.tab_0) {
            tab_0.setSelected(true);
            tab_1.setSelected(false);
            tab_2.setSelected(false);
            tab_3.setSelected(false);
            sort = 0;
            page = 1;
            listApi(true);
        } else if (v.getId() == R.id.tab_1) {
            tab_0.setSelected(false);
            tab_1.setSelected(true);
            tab_2.setSelected(false);
            tab_3.setSelected(false);
            sort = 1;
            page = 1;
            listApi(true);
        } else if (v.getId() == R.id.tab_2) {
            tab_0.setSelected(false);
            tab_1.setSelected(false);
            tab_2.setSelected(true);
            tab_3.setSelected(false);
            sort = 6;
            page = 1;
            listApi(true);
        } else if (v.getId() == R.id.tab_3) {
            tab_0.setSelected(false);
            tab_1.setSelected(false);
            tab_2.setSelected(false);
            tab_3.setSelected(true);
            sort = 5;
            page = 1;
            listApi(true);
        }
    }
}
