/*
 * RecyclerView adapter that shows one row per JSON object in the array it was given. Each row has
 * a name, an avatar loaded through the app's Volley image loader, a registration time and mobile
 * text. A null array gives an empty list. Each bind reads the object at the row's position, so any
 * change to the array needs a matching notify call.
 */
package com.tk.daka0401.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansAdapter extends RecyclerView.Adapter<FansAdapter.ListHolder> {

    private JSONArray list;

    public FansAdapter(JSONArray list) {
        this.list = list;
    }

    @Override
    public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_fans, parent, false);
        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(ListHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.setData(list.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return list != null? list.length() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow rows rather than fans and change when items move.
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {

        NetworkImageView avatarView;
        TextView name_tv;
        TextView time_tv;
        TextView mobile_tv;

        ListHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.avatarView);
            name_tv = view.findViewById(R.id.name_tv);
            time_tv = view.findViewById(R.id.time_tv);
            mobile_tv = view.findViewById(R.id.mobile_tv);
        }

        void setData(JSONObject obj) {
            String name = obj.optString("ori_nickname");
            name_tv.setText(name);
            // Default and error images are set on every bind. A recycled row that is still
            // loading, or whose load fails, then shows the default avatar instead of the previous
            // fan's picture.
            avatarView.setErrorImageResId(R.mipmap.default_avatar);
            avatarView.setDefaultImageResId(R.mipmap.default_avatar);
            avatarView.setImageUrl(obj.optString("picture"), MyApp._mImageLoader());
            // A missing reg_at gives 0, which formats as the epoch in the device time zone.
            time_tv.setText(dateFormat(obj.optLong("reg_at")));
            String mobile = obj.optString("show_mobile");
            mobile_tv.setText(mobile);
        }

        String dateFormat(long timestamp) {
            Log.d("dateFormat","dateFormat："+timestamp);
            // reg_at is in seconds. Multiplying by 1000 gives the milliseconds Date expects, e.g.
            // 1600000000 becomes 1600000000000.
            Date date = new Date(timestamp*1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINESE);
            return sdf.format(date);
        }
    }
}
