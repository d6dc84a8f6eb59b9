/*
 * Shows the signed-in user's orders in a paged list with five filter tabs, and opens a share link
 * when an order is tapped. Each tab click sets type, resets page to 1 and calls listApi, which
 * posts page and type to the order-list endpoint. Its reply clears list on page 1, appends the
 * rows and notifies the adapter. A scroll listener calls listApi again when the last row is
 * visible and scrolling stops. page becomes -1 once a reply brings no rows, which stops loading
 * until a tab resets it, and only the reply to the latest listTask is applied.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.adapter.OrdersAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.JumpUtils;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersActivity extends BaseActivity implements View.OnClickListener {

    protected Handler mHandler;
    RecyclerView recyclerView;
    OrdersAdapter adapter;
    /**
     * Rows shown by the adapter. It is handed to OrdersAdapter once in onCreate and afterwards
     * only cleared and appended in place, never reassigned.
     */
    JSONArray list = new JSONArray();
    View all_btn;
    View pay_btn;
    View confirm_btn;
    View invalid_btn;
    View will_btn;
    /**
     * Next page to request, starting at 1. A value of -1 means the last reply was empty, and
     * listApi then does nothing until a tab click sets page back to 1.
     */
    int page = 1;
    ApiAsyncTask listTask; // the page request in flight
    /**
     * Filter code sent with each request, as set by the tab cases in onClick: 0 all, 1 pay, 2
     * confirm, -1 invalid, -2 will.
     */
    int type = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setContentView(R.layout.activity_orders);

        findViewById(R.id.back_btn).setOnClickListener(this);

        all_btn = findViewById(R.id.all_btn);
        pay_btn = findViewById(R.id.pay_btn);
        confirm_btn = findViewById(R.id.confirm_btn);
        invalid_btn = findViewById(R.id.invalid_btn);
        will_btn = findViewById(R.id.will_btn);

        all_btn.setOnClickListener(this);
        pay_btn.setOnClickListener(this);
        confirm_btn.setOnClickListener(this);
        invalid_btn.setOnClickListener(this);
        will_btn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);

        //创建默认的线性LayoutManager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The stored user id, or an empty string when none is saved; it is passed to the adapter
        // together with the rows.
        SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
        String uid = sp.getString("uid","");
        adapter = new OrdersAdapter(list, uid);
        adapter.setHasStableIds(true);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A tap on a row without a tb_id or title is ignored. A missing is_pdd reads as 0,
                // which selects the default share endpoint.
                String tb_id = list.optJSONObject(position).optString("tb_id");
                String title = list.optJSONObject(position).optString("title");
                int is_pdd = list.optJSONObject(position).optInt("is_pdd",0);
                if (!TextUtils.isEmpty(tb_id) && !TextUtils.isEmpty(title)) {
                    openTaobao(tb_id, title,is_pdd);
                }
            }
        });
        RecyclerView.RecycledViewPool pool = recyclerView.getRecycledViewPool();
        // Keeps up to 10 spare row views of view type 0 in the pool for reuse.
        pool.setMaxRecycledViews(0, 10);
        recyclerView.setRecycledViewPool(pool);
        recyclerView.setAdapter(adapter);

        // The notice bar stays hidden unless the config store holds a non-empty order_faq text.
        // Tapping the bar opens order_faq_url from the same store.
        final SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        //先显示常见问题
        String order_faq = sharedPreferences.getString("order_faq", "");
        if (!TextUtils.isEmpty(order_faq)) {
            View notice_box = findViewById(R.id.notice_box);
            TextView notice_tv = findViewById(R.id.notice_tv);

            notice_tv.setText(order_faq);
            //只有常见问题不为空才显示
            notice_box.setVisibility(View.VISIBLE);
            notice_box.setOnClickListener(this);
        }


        // The scroll listener is attached before the first load, so paging works as soon as rows
        // arrive.
        moreAction();

        //按传入的type参数自动切换到对应分类
        Intent it = getIntent();
        // performClick runs onClick for the chosen tab, which highlights it, sets type and page
        // and starts the first listApi call. For example, an extra of -2 selects will_btn and
        // loads type -2. A missing extra, or any other value, falls back to all_btn and type 0.
        if (it != null && it.getIntExtra("type", 0) == 2) {
            confirm_btn.performClick();
        }else if (it != null && it.getIntExtra("type", 0) == -2) {
            will_btn.performClick();
        } else {
            all_btn.performClick();
        }
    }
    /**
     * Fetches a share link for one order and opens it. Without an access token it opens
     * Reg2Activity instead and sends nothing. is_pdd picks the endpoint: 1 to 4 each have their
     * own path, and any other value uses the index share path. The same value then decides how the
     * reply is opened.
     */
    private void openTaobao(String tb_id, String title,int is_pdd) {
        String accesstoken = NetUtils.accesstoken();
        if (TextUtils.isEmpty(accesstoken)){
            Intent intent = new Intent(OrdersActivity.this, Reg2Activity.class);
            startActivity(intent);
            return;
        }
        ContentValues params = new ContentValues();
        params.put("tb_id", tb_id);
        params.put("title", title);
        String url = "https://api.shop.example/api/index/share";
        if (is_pdd==1){
            url = "https://api.shop.example/api/pdd/share";
        }else if (is_pdd==2){
            url = "https://api.shop.example/api/jd/share";
        }else if (is_pdd==3){
            url = "https://api.shop.example/api/wph/share";
        }else if (is_pdd==4){
            url = "https://api.shop.example/api/sn/share";
        }
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(url, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int statusCode, String msg, final JSONObject response) {
                if (statusCode == 200) {
                    // When is_pdd is above 0, the reply's app_url and wx_url are used: 2 goes to
                    // Utils.openJd with app_url, and every other positive value goes to
                    // JumpUtils.jump2 with both links. When is_pdd is 0 or negative, only url is
                    // read, and an empty url shows an error toast.
                    if (is_pdd>0){
                        String url = response.optString("app_url");
                        String wx_url = response.optString("wx_url");
                        if (is_pdd==3){
                            JumpUtils.jump2(OrdersActivity.this,wx_url,"pdd",url);
                        }else if (is_pdd==2){
                            Utils.openJd(OrdersActivity.this, url);
                        }else
                            JumpUtils.jump2(OrdersActivity.this,wx_url,"pdd",url);

                    }else {
                        String url = response.optString("url");
                        if (TextUtils.isEmpty(url)){
                            MyToast.Toast("未知错误");
                        }else {
                            Utils.openTaobao(OrdersActivity.this, url);
                        }
                    }

                } else if (statusCode == 1004) {
                    Intent intent = new Intent(OrdersActivity.this, Reg2Activity.class);
                    startActivity(intent);
                } else {
                    MyToast.Toast(msg);
                }
            }
        });
    }
    /**
     * Infinite scroll: onScrolled records the index of the last visible row. When scrolling
     * settles and that row is the final item, the next page is requested. With 20 rows, a last
     * index of 19 gives 19 + 1 == 20 and triggers listApi; at index 18 nothing happens.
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

    /**
     * Requests page for the current type. Each call replaces listTask, so after a tab switch or a
     * repeated scroll trigger the earlier reply is dropped by the check in the callback.
     */
    protected void listApi() {
        if (page == -1)
            return;


        ContentValues params = new ContentValues();
        params.put("page", page);
        params.put("type", type);
        listTask = new ApiAsyncTask();
        final ApiAsyncTask current = listTask;
        listTask.execute("https://api.shop.example/api/user/orderlist", params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int statusCode, String msg, final JSONObject response) {
                // A newer request (the same page again or another tab) replaced this one.
                if (current != listTask) return;
                if (statusCode == 200) {
                    // On page 1 the old rows are cleared only when the reply arrives, so the
                    // previous tab's rows stay visible until then.
                    if (page == 1) {
                        Utils.clearJSONArray(list);
                    }
                    int oldCount = list.length();

                    JSONArray array = response.optJSONArray("list");
                    Utils.appendJSONArray(array, list);
                    // If the list was empty before appending, as after a page-1 clear, the whole
                    // adapter is refreshed. Otherwise only the appended range is announced; for
                    // example, 20 rows plus 10 new ones gives notifyItemRangeInserted(20, 10).
                    if (oldCount==0)
                        adapter.notifyDataSetChanged();
                    else {
                        int addCount = list.length() - oldCount;
                        adapter.notifyItemRangeInserted(oldCount, addCount);
                    }
                    // A non-empty page advances page, and an empty one sets it to -1 so later
                    // scroll triggers stop. A failed status leaves page unchanged, so the next
                    // trigger asks for the same page again.
                    if (array.length() > 0) {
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


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // The five tab cases differ only in which button is marked selected and which type
            // they set. Each one resets page to 1 so listApi starts over and replaces the rows.
            case R.id.all_btn:
                all_btn.setSelected(true);
                pay_btn.setSelected(false);
                confirm_btn.setSelected(false);
                invalid_btn.setSelected(false);
                will_btn.setSelected(false);
                type = 0;
                page = 1;
                listApi();
                break;
            // Opens the order_faq_url from the config store in WebActivity; an empty string is
            // passed through when none is stored.
            case R.id.notice_box:
                SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
                String order_faq_url = sharedPreferences.getString("order_faq_url", "");
                Intent intent = new Intent(OrdersActivity.this, WebActivity.class);
                intent.putExtra("title", "常见问题");
                intent.putExtra("url", order_faq_url);
                startActivity(intent);
                break;
            case R.id.pay_btn:
                all_btn.setSelected(false);
                pay_btn.setSelected(true);
                confirm_btn.setSelected(false);
                invalid_btn.setSelected(false);
                will_btn.setSelected(false);
                type = 1;
                page = 1;
                listApi();
                break;
            case R.id.confirm_btn:
                all_btn.setSelected(false);
                pay_btn.setSelected(false);
                confirm_btn.setSelected(true);
                invalid_btn.setSelected(false);
                will_btn.setSelected(false);
                type = 2;
                page = 1;
                listApi();
                break;
            case R.id.invalid_btn:
                all_btn.setSelected(false);
                pay_btn.setSelected(false);
                confirm_btn.setSelected(false);
                invalid_btn.setSelected(true);
                will_btn.setSelected(false);
                type = -1;
                page = 1;
                listApi();
                break;
            case R.id.will_btn:
                all_btn.setSelected(false);
                pay_btn.setSelected(false);
                confirm_btn.setSelected(false);
                invalid_btn.setSelected(false);
                will_btn.setSelected(true);
                type = -2;
                page = 1;
                listApi();
                break;
            default:
                break;
        }
    }


}
