/*
 * Shows a paged list of fans and loads the next page whenever scrolling stops with the last row
 * visible. The scroll listener and listApi share the page counter, listTask and the JSONArray
 * behind FansAdapter. Each reply appends to that array and notifies the adapter, then either
 * advances page or sets it to -1 so loading stops.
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
import com.tk.daka0401.adapter.FansAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansActivity extends BaseActivity implements View.OnClickListener
{
	RecyclerView recyclerView;
	/**
	 * The adapter is built on this same array, which is never reassigned; rows change by mutating
	 * it in place and then notifying the adapter.
	 */
	JSONArray list = new JSONArray();
	/**
	 * Next page to request, starting at 1; -1 means an empty page came back and no more requests
	 * are made.
	 */
	int page = 1;
	ApiAsyncTask listTask; // the page request in flight
	FansAdapter adapter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans);

		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.help_btn).setOnClickListener(this);

		recyclerView = findViewById(R.id.recyclerView);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		adapter = new FansAdapter(list);
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);
		moreAction();

		listApi();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
				finish();
				break;
			case R.id.help_btn:
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("title", "规则说明");
				intent.putExtra("url", "https://backend.example/sqrj/fans_desc.html");
				startActivity(intent);
				break;

		}
	}

	private void moreAction()
	{
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			// Updated on every scroll so the idle check can compare the last visible position with
			// the item count. For example, with 20 items and position 19 visible, a load starts.
			int lastVisibleItem;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount())
				{
					listApi();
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

	protected void listApi()
	{
		if (page == -1)
		{
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("page", page);
		// "sons" is sent as 1 with every page request.
		contentValues.put("sons", 1);


		listTask = new ApiAsyncTask();
		final ApiAsyncTask current = listTask;
		listTask.execute("https://backend.example/api/user/fanslist", contentValues, new ApiAsyncTask.OnApiListener()
		{
			@Override
			public void completionHandler(int code, String msg, JSONObject data)
			{
				// A newer request for the same page replaced this one; only its reply is taken.
				if (current != listTask) return;
				if (code == 200)
				{
					// When page 1 arrives the array is emptied first, so a first-page reply
					// replaces the rows rather than adding to them.
					if (page == 1)
					{
						Utils.clearJSONArray(list);
					}
					int old_length = list.length();
					JSONArray jsonArray = data.optJSONArray("list");
					Utils.appendJSONArray(jsonArray, list);
					// Starting from an empty array, the whole list is refreshed. Otherwise only
					// the appended range is announced: 20 old rows plus 10 new ones notify inserts
					// at positions 20 to 29.
					if (0 == old_length)
					{
						adapter.notifyDataSetChanged();
					}
					else
					{
						int add_length = list.length() - old_length;
						adapter.notifyItemRangeInserted(old_length, add_length);
					}
					// A non-empty reply moves to the next page; an empty one sets -1 so that
					// listApi returns early from then on.
					if (jsonArray.length() > 0)
					{
						page++;
					}
					else
					{
						page = -1;
					}

				}
				else
				{
					MyToast.Toast(msg);
				}
			}
		});
	}
}
