/*
 * Shows a paged list of recommended goods and opens Detail2Activity with the tapped row's JSON.
 * The screen title comes from the intent's title extra when that extra is present. onCreate wires
 * up the list and scroll listener, then calls listApi for page 1. Each non-empty reply appends
 * rows and advances page, while an empty reply sets page to -1 to stop loading. blankView is shown
 * only when the list is still empty after a successful reply.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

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

public class RecommendsActivity extends BaseActivity implements View.OnClickListener {
    protected RecyclerView recyclerView;
    protected View blankView;
    protected GoodsAdapter adapter;

    protected LinearLayoutManager mLayoutManager;
    protected JSONArray list = new JSONArray();
    private ApiAsyncTask task;
    /**
     * Next page to request. It becomes -1 after an empty reply, and nothing here resets it, so
     * listApi returns at once for the rest of this screen's life.
     */
    private int page = 1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommends);

        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                TextView titleTv = findViewById(R.id.titleTv);
                titleTv.setText(title);
            }
        }

        findViewById(R.id.back_btn).setOnClickListener(this);

        blankView = findViewById(R.id.blankView);

        recyclerView = findViewById(R.id.recyclerView);

        //创建默认的线性LayoutManager
        mLayoutManager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GoodsAdapter(list, 1);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(RecommendsActivity.this, Detail2Activity.class);
                // The whole row is passed as its JSON string, so Detail2Activity receives every
                // field of the item.
                intent.putExtra("data", list.optJSONObject(position).toString());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        moreAction();

        listApi();
    }

    /**
     * Requests the next page when scrolling stops with the final row visible, that is, when the
     * last visible index plus one equals the item count. For example, 30 rows with row 29 visible
     * triggers a load.
     */
    private void moreAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    listApi();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void listApi() {
        if (page == -1)
            return;

        ContentValues params = new ContentValues();
        params.put("page", page);

        task = new ApiAsyncTask();
        final ApiAsyncTask current = task;
        task.execute("https://api.shop.example/api/index/recommendslist", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int statusCode, String msg, JSONObject response) {
                // A newer request for the same page replaced this one; only its reply is taken.
                if (current != task) return;
                if (statusCode == 200) {
                    JSONArray jsonArray = response.optJSONArray("list");
                    if (jsonArray.length() > 0) {
                        int oldCount = list.length();

                        page++;
                        // The number of added rows is measured from list's length before and after
                        // the append, not from the reply's size. This keeps the notified range
                        // equal to what appendJSONArray actually added when it is given the tb_id
                        // key.
                        Utils.appendJSONArray(jsonArray, list, "tb_id");
                        if (oldCount == 0)
                            adapter.notifyDataSetChanged();
                        else {
                            int addCount = list.length() - oldCount;
                            adapter.notifyItemRangeInserted(oldCount, addCount);
                        }

                    } else {
                        page = -1;
                    }

                    // This check runs after every successful reply. An empty first page shows
                    // blankView, while a later empty page keeps the loaded rows visible.
                    if (list.length() == 0) {
                        blankView.setVisibility(View.VISIBLE);
                    } else {
                        blankView.setVisibility(View.GONE);
                    }


                } else {
                    // On a failed status page is unchanged, so the next scroll trigger retries the
                    // same page.
                    MyToast.Toast(msg);
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
