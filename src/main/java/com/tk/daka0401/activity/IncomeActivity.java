/*
 * Shows the user's income records as a paged list and loads the next page when scrolling stops on
 * the last row. The scroll listener and listApi share page, listTask and the array behind
 * IncomeAdapter. Each non-empty success reply appends rows and advances page, and an empty one
 * sets page to -1 so loading stops.
 */
package com.tk.daka0401.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.adapter.IncomeAdapter;
import com.tk.daka0401.utils.ApiAsyncTask;
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomeActivity extends BaseActivity implements View.OnClickListener
{
	RecyclerView recyclerView;
	JSONArray list = new JSONArray();
	/**
	 * -1 marks the end of the data, and listApi checks it before building any request.
	 */
	int page = 1;
	ApiAsyncTask listTask; // the page request in flight
	IncomeAdapter adapter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income);
		findViewById(R.id.back_btn).setOnClickListener(this);


		recyclerView = findViewById(R.id.recyclerView);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		adapter = new IncomeAdapter(list);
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

		}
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
				// Triggers when scrolling settles with the last position visible; for example, 15
				// rows with position 14 visible loads the next page.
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


		listTask = new ApiAsyncTask();
		final ApiAsyncTask current = listTask;
		listTask.execute("https://backend.example/api/user/incomelist", contentValues, new ApiAsyncTask.OnApiListener()
		{
			@Override
			public void completionHandler(int code, String msg, JSONObject data)
			{
				// A newer request for the same page replaced this one; only its reply is taken.
				if (current != listTask) return;
				if (code == 200)
				{
					JSONArray jsonArray = data.optJSONArray("list");
					// Rows are only ever appended here and nothing clears the array. An empty
					// reply keeps the existing rows and only stops paging.
					if (jsonArray.length() > 0)
					{
						int old_length = list.length();
						// page moves forward before the append, so the counter already points at
						// the next page while the adapter is being notified.
						page++;
						Utils.appendJSONArray(jsonArray, list);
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
					}
				}
				else
				{
					// A failed request leaves page unchanged, so the next scroll to the end asks
					// for the same page again.
					MyToast.Toast(msg);
				}
			}
		});
	}
}
