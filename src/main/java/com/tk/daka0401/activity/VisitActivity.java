/*
 * Shows the visit history as a paged goods list and lets the user clear it on the server.
 * visitListApi fetches the page held in page, clears the list on page 1, appends rows and tells
 * the adapter what changed. An empty reply ends paging and, on page 1, shows blankView. The scroll
 * listener requests the next page when scrolling stops on the last row. Both the list request and
 * the clear request are stored in task, so starting a clear makes any pending list reply be
 * ignored.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.adapter.GoodsAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitActivity extends BaseActivity implements View.OnClickListener {
    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected LinearLayoutManager mLayoutManager;
    protected JSONArray list = new JSONArray();
    protected View blankView;
    /**
     * Holds the newest request of either kind; list replies compare against it to drop stale
     * results.
     */
    private ApiAsyncTask task;
    /**
     * Next page to request, or -1 once a reply was empty; nothing in this class sets it back to 1.
     */
    private int page = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.clearall_btn).setOnClickListener(this);

        blankView = findViewById(R.id.blankView);
        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //对应recycleview
        adapter = new GoodsAdapter(list);
        // is_pdd 0 opens DetailTbActivity, 1 opens DetailPddActivity and anything else opens
        // DetailActivity. Each gets the row as JSON text under "data".
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int idx) {
                JSONObject obj = list.optJSONObject(idx);
                if (obj != null) {
                    if (obj.optInt("is_pdd",0) == 0) {
                        Intent intent = new Intent(VisitActivity.this, DetailTbActivity.class);
                        intent.putExtra("data", obj.toString());
                        startActivity(intent);
                    } else if (obj.optInt("is_pdd",0) == 1) {
                        Intent intent = new Intent(VisitActivity.this, DetailPddActivity.class);
                        intent.putExtra("data", obj.toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(VisitActivity.this, DetailActivity.class);
                        intent.putExtra("data", obj.toString());
                        startActivity(intent);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // pull-next-page
        moreAction();

        // list refresh
        visitListApi();
    }

    //加载更多
    private void moreAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem = 0;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires when scrolling stops with the final row visible, for example index 19 of
                // 20 rows.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    visitListApi();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //最后一个可见item的position
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    // loading visit history list
    private void visitListApi() {
        if (page == -1) {  //forbid pulling-next-page
            return;
        }
        // The blank view is hidden before each request, so it reappears only if this load finds
        // nothing.
        blankView.setVisibility(View.GONE);

        ContentValues postData = new ContentValues();
        postData.put("page", page);
        task = new ApiAsyncTask();
        final ApiAsyncTask current = task;
        task.execute("https://api.shop.example/api/index/visitlist", postData, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int rspCode, String msg, JSONObject rsp) {
                // A newer request for the same page replaced this one; only its reply is taken.
                if (current != task) return;
                if (rspCode == 200) {
                    //refresh
                    if (page == 1) {
                        //remove old
                        Utils.clearJSONArray(list);
                    }
                    JSONArray newArr = rsp.optJSONArray("list");
                    // For example, 0 rows plus 20 gives a full refresh and page 2, and 20 rows
                    // plus 20 gives notifyItemRangeInserted(20, 20) and page 3.
                    if (newArr.length() > 0) {
                        //append newArr to list
                        int originSize = list.length();
                        page++;
                        Utils.appendJSONArray(newArr, list, "tb_id");

                        if (originSize == 0) {  //need whole-list-refresh
                            adapter.notifyDataSetChanged();
                        } else {
                            int rangeSize = list.length() - originSize;
                            adapter.notifyItemRangeInserted(originSize, rangeSize);
                        }
                    } else {
                        // page is still 1 here only when the very first load came back empty, so
                        // the blank view marks an empty history, not the end of a longer one.
                        if (page == 1) {
                            blankView.setVisibility(View.VISIBLE);
                        }
                        page = -1;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    MyToast.Toast(msg);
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
            case R.id.clearall_btn:
                ContentValues postData = new ContentValues();
                // Replacing task here makes any list reply still in flight fail its current check
                // and be dropped, so it cannot refill the list after the clear.
                task = new ApiAsyncTask();
                task.execute("https://api.shop.example/api/index/visitlistclear", postData, new ApiAsyncTask.OnApiListener() {
                    @Override
                    public void completionHandler(int rspCode, String msg, JSONObject rsp) {
                        if (rspCode == 200) {
                            //remove all
                            Utils.clearJSONArray(list);
                            // On success the local rows are emptied and the blank view is shown;
                            // on failure the list is left untouched and the server message is
                            // toasted.
                            adapter.notifyDataSetChanged();
                            blankView.setVisibility(View.VISIBLE);
                        } else {
                            MyToast.Toast(msg);
                        }
                    }
                });
                break;
        }
    }
}
