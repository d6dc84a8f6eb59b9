/*
 * RecyclerView adapter that lists account records from a JSONArray, one row per object with its
 * note, its creation time and a signed amount. A null array gives an empty list.
 */
package com.tk.daka0401.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomeAdapter extends RecyclerView.Adapter<IncomeAdapter.ListHolder> {

    private JSONArray list;

    public IncomeAdapter(JSONArray list) {
        this.list = list;
    }

    @Override
    public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_income, parent, false);
        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(ListHolder holder, int position) {
        holder.itemView.setTag(position);
        // Objects are read by position on every bind, so the array should change only together
        // with a matching notify call.
        holder.setData(list.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return list != null? list.length() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids belong to rows, not to records.
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {

        TextView title_tv;
        TextView time_tv;
        TextView amount_tv;

        ListHolder(View view) {
            super(view);
            title_tv = view.findViewById(R.id.title_tv);
            time_tv = view.findViewById(R.id.time_tv);
            amount_tv = view.findViewById(R.id.amount_tv);
        }

        void setData(JSONObject obj) {
            title_tv.setText(obj.optString("note"));
            time_tv.setText(dateFormat(obj.optLong("created_at")));
            // Only type 1 gets a plus sign. Every other value, including a missing type read as 0,
            // is shown with a minus. The amount is passed to Utils.convert2Point as a string.
            if (obj.optInt("type") == 1) {
                amount_tv.setText("+ ¥ " + Utils.convert2Point(obj.optString("amount")));
            } else {
                amount_tv.setText("- ¥ " + Utils.convert2Point(obj.optString("amount")));
            }
        }

        String dateFormat(long timestamp) {
            Log.d("dateFormat","dateFormat："+timestamp);
            // created_at is in seconds. Times 1000 gives the milliseconds Date expects, e.g.
            // 1700000000 becomes 1700000000000. It is formatted in the device time zone.
            Date date = new Date(timestamp*1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINESE);
            return sdf.format(date);
        }
    }
}
