/*
 * Lists the user's favorite goods page by page, loading more when scrolling stops at the end.
 * Tapping an item opens a detail screen, and tapping a video control opens a video. The detail
 * activity is chosen by the item's "is_pdd" value and receives the whole item as a JSON string.
 * The scroll listener and favoriteListApi share page, task and the list behind GoodsAdapter; an
 * empty page sets page to -1 and stops loading.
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

public class FavoriteActivity extends BaseActivity implements View.OnClickListener
{

	protected RecyclerView recyclerView;
	protected GoodsAdapter adapter;
	protected LinearLayoutManager mLayoutManager;
	protected JSONArray list = new JSONArray();
	private ApiAsyncTask task;
	/**
	 * 1 before the first load, and -1 after an empty reply, after which favoriteListApi does
	 * nothing.
	 */
	private int page = 1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		findViewById(R.id.back_btn).setOnClickListener(this);

		recyclerView = findViewById(R.id.recyclerView);
		mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		adapter = new GoodsAdapter(list);
		adapter.setItemClickListener(new OnRecycItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				// optJSONObject returns null for an out-of-range position, and the null check
				// turns that into a no-op.
				JSONObject goods = list.optJSONObject(position);
				if (null != goods)
				{
					// is_pdd 0, also the default when the key is missing, opens DetailTbActivity.
					// A value of 1 opens DetailPddActivity, and any other value falls through to
					// DetailActivity.
					if (goods.optInt("is_pdd", 0) == 0)
					{
						Intent intent = new Intent(FavoriteActivity.this, DetailTbActivity.class);
						intent.putExtra("data", goods.toString());
						startActivity(intent);
					}
					else if (goods.optInt("is_pdd", 0) == 1)
					{
						Intent intent = new Intent(FavoriteActivity.this, DetailPddActivity.class);
						intent.putExtra("data", goods.toString());
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(FavoriteActivity.this, DetailActivity.class);
						intent.putExtra("data", goods.toString());
						startActivity(intent);
					}

				}
			}
		});
		adapter.setVideoClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(FavoriteActivity.this, VideoActivity.class);
				// The video value comes from the clicked view's tag; joining it to "" turns a null
				// tag into the string "null".
				intent.putExtra("video", "" + v.getTag());
				startActivity(intent);
			}
		});
		recyclerView.setAdapter(adapter);
		moreAction();

		favoriteListApi();
	}

	private void moreAction()
	{
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			int lastVisibleItem;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				// Fires only when scrolling settles with the last adapter position visible, for
				// example 10 items with position 9 last visible.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount())
				{
					favoriteListApi();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
			}
		});
	}

	private void favoriteListApi()
	{
		if (page == -1)
		{
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("page", page);

		task = new ApiAsyncTask();
		final ApiAsyncTask current = task;
		task.execute("https://backend.example/api/index/favoritelist", contentValues, new ApiAsyncTask.OnApiListener()
		{
			@Override
			public void completionHandler(int code, String msg, JSONObject data)
			{
				// A newer request for the same page replaced this one; only its reply is taken.
				if (current != task) return;
				if (code == 200)
				{
					JSONArray new_list = data.optJSONArray("list");
					if (new_list.length() > 0)
					{
						// The old length is taken before merging, and the added count is measured
						// from the array after the merge, so it covers exactly what grew. For
						// example, 10 rows growing to 20 notifies inserts at positions 10 through
						// 19.
						int old_length = list.length();
						page++;
						Utils.appendJSONArray(new_list, list, "tb_id");
						if (0 == old_length)
						{
							adapter.notifyDataSetChanged();
						}
						else
						{
							int add_length = list.length() - old_length;
							adapter.notifyItemRangeInserted(old_length, add_length);
						}
					}
					else
					{
						page = -1;
						// An empty reply also triggers a full refresh of the list.
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					MyToast.Toast(msg);
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
				finish();
				break;

		}
	}
}
