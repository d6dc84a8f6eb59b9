/*
 * Shows a titled vertical list of goods read from an "info" JSON extra that holds "title" and
 * "list". Tapping a row opens DetailActivity with that row's JSON, and the adapter's video control
 * opens VideoActivity with the tapped view's tag.
 */
package com.tk.daka0401.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.adapter.GoodsAdapter;
import com.tk.daka0401.utils.OnRecycItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharekuActivity extends BaseActivity implements View.OnClickListener {

  protected TextView title_tv;
  protected RecyclerView recyclerView;
  protected GoodsAdapter adapter;
  protected LinearLayoutManager mLayoutManager;

  protected String title;
  /**
   * Starts as an empty array; optJSONArray replaces it with null when the "list" key is absent.
   */
  protected JSONArray list = new JSONArray();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_shareku);

    findViewById(R.id.back_btn).setOnClickListener(this);
    title_tv = findViewById(R.id.title_tv);

    Intent intent = getIntent();
    if (intent != null) {
      // Malformed JSON is ignored, leaving title and list at their defaults.
      try {
        String info = intent.getStringExtra("info");
        JSONObject infoObj = new JSONObject(info);
        title = infoObj.optString("title");
        list = infoObj.optJSONArray("list");
      } catch (JSONException ignored) {

      }
    }

    // An empty or missing list ends the activity; finish only schedules the close, so the views
    // below are still set up.
    if (list == null || list.length() == 0) {
      finish();
    }

    title_tv.setText(title);

    recyclerView = findViewById(R.id.recyclerView);
    mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    adapter = new GoodsAdapter(list);
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);
    adapter.setItemClickListener(new OnRecycItemClickListener() {
      @Override
      public void onItemClick(int position) {
        Intent intent = new Intent(SharekuActivity.this, DetailActivity.class);
        // The adapter position indexes list directly, so row order must match list order.
        intent.putExtra("data", list.optJSONObject(position).toString());
        startActivity(intent);
      }
    });
    adapter.setVideoClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SharekuActivity.this, VideoActivity.class);
        // The concatenation turns a missing tag into the string "null".
        intent.putExtra("video", "" + v.getTag());
        startActivity(intent);
      }
    });
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.back_btn) {
      finish();
    }
  }
}
