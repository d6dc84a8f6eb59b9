/*
 * Shows the paged list of withdrawal records under a set title, reusing the income layout. listApi
 * requests the page held in page and appends each non-empty reply to list, which the adapter
 * reads. An empty reply sets page to -1, which stops further requests. A scroll listener calls
 * listApi when scrolling stops with the last row visible, and listTask marks the newest request so
 * older replies are dropped.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.adapter.TixianAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TixianJiluActivity extends BaseActivity implements View.OnClickListener {
    TixianAdapter adapter;
    RecyclerView recyclerView;
    JSONArray list = new JSONArray();
    /**
     * Next page to ask for; -1 means the server already returned an empty page. Nothing sets it
     * back to 1, so the list only grows while the screen is open.
     */
    int page = 1;
    ApiAsyncTask listTask; // the page request in flight
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);
        ((TextView)findViewById(R.id.titleTv)).setText("提现记录");
        findViewById(R.id.back_btn).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //对应recycleview
        adapter = new TixianAdapter(list);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        moreAction();
        listApi();
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        }
    }

    private void moreAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll from the layout manager and read when scrolling stops. For
            // example, 15 rows with index 14 visible gives 14 + 1 == 15, which triggers listApi.
            int lastVisibleItem = 0;
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    listApi();
                }
            }
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager(); //获取最后一个可见的itemPosition
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    //获取请求的数据
    protected void listApi() {
        if (page == -1) {  //forbid pulling-next-page
            return;
        }

        ContentValues postData = new ContentValues();
        postData.put("page", page);
        listTask = new ApiAsyncTask();
        final ApiAsyncTask current = listTask;
        listTask.execute("https://api.shop.example/api/user/tixianlist", postData, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int rspCode, String msg, JSONObject rsp) {
                // A newer request for the same page replaced this one; only its reply is taken.
                if (current != listTask) return;
                if (rspCode == 200) {
                    //refresh
                    JSONArray newArr = rsp.optJSONArray("list");
                    // page advances only when rows came back, so an empty reply leaves the list as
                    // it is and ends paging.
                    if (newArr.length() > 0) {
                        int start_index = list.length();
                        page++;
                        Utils.appendJSONArray(newArr, list);

                        // The first batch gets a full refresh, and later batches notify only the
                        // added range. For example, 10 rows plus 10 more gives
                        // notifyItemRangeInserted(10, 10).
                        if (start_index == 0) {  //need whole-list-refresh
                            adapter.notifyDataSetChanged();
                        } else {
                            int rangeSize = list.length() - start_index;
                            adapter.notifyItemRangeInserted(start_index, rangeSize);
                        }
                    } else {
                        page = -1;
                    }
                } else {
                    MyToast.Toast(msg);
                }
            }
        });
    }
}
