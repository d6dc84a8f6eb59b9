/*
 * Lists the user's favourites page by page from the favoritelist API. The list JSONArray is the
 * same object GoodsAdapter shows, so every change happens in place and is followed by a notify
 * call. page holds the next page to fetch, or -1 once the end is reached. reload resets page to 1,
 * and the scroll listener asks for the next page whenever the last row is visible and scrolling
 * stops. Becoming visible (onResume while not hidden, or being unhidden) triggers reload, which
 * first checks whether a token exists.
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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.DetailActivity;
import com.tk.daka0401.activity.DetailPddActivity;
import com.tk.daka0401.activity.DetailTbActivity;
import com.tk.daka0401.activity.Reg2Activity;
import com.tk.daka0401.adapter.GoodsAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.NetUtils;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 选品 tab: the user's favourites (as in FavoriteActivity) in GoodsAdapter's xuanpin mode,
 * where each row's select toggle flips its "selected" flag. Reloaded from page 1 whenever it is
 * shown; logged out, it shows a login prompt instead.
 */
public class FavoriteFragment extends BaseFragment {
    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected View login_tip;
    /**
     * Only ever cleared or appended to, never replaced; a new array would leave the adapter
     * showing the old one.
     */
    protected JSONArray list = new JSONArray();
    /**
     * Next page to request; -1 means an empty page came back, and no more loads happen until
     * reload sets it back to 1.
     */
    private int page = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Not null here, because onCreateView returned the inflated layout.
        View view = getView();
        login_tip = view.findViewById(R.id.login_tip);
        login_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Reg2Activity.class));
            }
        });
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new GoodsAdapter(list, true);
        // The toggle's tag is the row's data index.
        adapter.setSelectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                JSONObject goods = list.optJSONObject(index);
                if (goods != null) {
                    try {
                        // A missing "selected" reads as false, so the first tap sets it to true.
                        goods.put("selected", !goods.optBoolean("selected"));
                    } catch (JSONException ignored) {
                    }
                    // Only the tapped row is redrawn, not the whole list.
                    adapter.notifyItemChanged(index);
                }
            }
        });
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Activity act = getActivity();
                JSONObject goods = list.optJSONObject(position);
                // getActivity is null once the fragment is detached; a position past the end makes
                // optJSONObject return null.
                if (act == null || goods == null) {
                    return;
                }
                // As in FavoriteActivity: is_pdd 0 (or missing) → DetailTbActivity, 1 →
                // DetailPddActivity, anything else → DetailActivity.
                int isPdd = goods.optInt("is_pdd", 0);
                Intent intent = new Intent(act, isPdd == 0 ? DetailTbActivity.class
                        : (isPdd == 1 ? DetailPddActivity.class : DetailActivity.class));
                intent.putExtra("data", goods.toString());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: with 20 rows, stopping when position 19 is visible gives 19 + 1 == 20,
                // so page `page` is requested; favoriteListApi returns at once if page is -1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    favoriteListApi();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updated on every scroll so the idle check uses the latest position.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });
    }

    /**
     * Also called by MainActivity.onResume while this tab is selected.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A hidden tab still receives onResume along with its activity; only the visible one
        // reloads, and onHiddenChanged handles the moment it is shown.
        if (!isHidden()) {
            reload();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reload();
        }
    }

    private void reload() {
        // onHiddenChanged or onResume can come before onActivityCreated has built the views;
        // nothing is done then.
        if (adapter == null) {
            return;
        }
        boolean logged = !TextUtils.isEmpty(NetUtils.accesstoken());
        login_tip.setVisibility(logged ? View.GONE : View.VISIBLE);
        if (!logged) {
            // When logged out, the list is emptied so items from the earlier session are no longer
            // shown.
            Utils.clearJSONArray(list);
            adapter.notifyDataSetChanged();
            return;
        }
        // Setting page to 1 also clears the -1 end marker, so a reload always fetches again.
        page = 1;
        favoriteListApi();
    }

    private void favoriteListApi() {
        if (page == -1) {
            return;
        }
        // The page asked for decides the reply's handling, so two reloads in a row (the
        // framework's onResume and MainActivity's) leave the same list.
        final int requested = page;
        ContentValues contentValues = new ContentValues();
        contentValues.put("page", requested);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute("https://backend.example/api/index/favoritelist", contentValues, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject data) {
                // The reply may arrive after the fragment has been detached; it is then ignored so
                // no views or toasts are touched.
                if (!isAdded()) {
                    return;
                }
                if (code == 200) {
                    // Example: requesting page 1 clears the list, appends the reply and sets page
                    // to 2. An empty reply for page 3 sets page to -1.
                    if (requested == 1) {
                        Utils.clearJSONArray(list);
                    }
                    JSONArray new_list = data.optJSONArray("list");
                    if (new_list != null && new_list.length() > 0) {
                        Utils.appendJSONArray(new_list, list, "tb_id");
                        page = requested + 1;
                    } else {
                        page = -1;
                    }
                    adapter.notifyDataSetChanged();
                } else if (code == 1004) {
                    // ApiAsyncTask has already cleared the token before calling this listener, so
                    // reload finds no token and shows the login tip instead of sending another
                    // request.
                    reload();
                } else {
                    // Any other code, including -1 from a ToastException or a reply without a
                    // code, shows the server or error message.
                    MyToast.Toast(msg);
                }
            }
        });
    }
}
