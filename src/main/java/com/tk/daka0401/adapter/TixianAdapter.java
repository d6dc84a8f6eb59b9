/*
 * Shows a JSONArray of records in rows of the adapter_income layout, each row displaying the
 * record's title, time and amount strings exactly as given, with no formatting. A null list yields
 * zero rows, and no click handling is attached.
 */
package com.tk.daka0401.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TixianAdapter extends RecyclerView.Adapter<TixianAdapter.ListHolder> {

    private JSONArray list;

    public TixianAdapter(JSONArray list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_income, parent, false);
        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.setData(list.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return list != null ? list.length() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the positions themselves.
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {
        TextView title_tv,time_tv,amount_tv;


        ListHolder(View view) {
            super(view);
            title_tv = view.findViewById(R.id.title_tv);
            time_tv = view.findViewById(R.id.time_tv);
            amount_tv = view.findViewById(R.id.amount_tv);
        }

        void setData(JSONObject data) {
            // optString returns an empty string for a missing key, so absent fields leave the text
            // blank instead of throwing.
            title_tv.setText(data.optString("title"));
            time_tv.setText(data.optString("time"));
            amount_tv.setText(data.optString("amount"));
         }

    }
}
