/*
 * RecyclerView adapter that shows a run of images from a JSONArray, with an optional header view
 * at row 0. Each object supplies either a "url" with its own width and height, or a "pic" with an
 * optional "size" object. The row height is scaled from those dimensions. Images load through the
 * app's Volley image loader.
 */
package com.tk.daka0401.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageAdaper extends RecyclerView.Adapter<ImageAdaper.ListHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;
    private JSONArray datas;
    private View mHeaderView;

    public ImageAdaper(JSONArray datas) {
        this.datas = datas;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // The header always appears at row 0, so the header type constant doubles as the inserted
        // position.
        notifyItemInserted(TYPE_HEADER);
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView != null && position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder wraps the caller's view; ListHolder's constructor and setData both
        // return early for it.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new ListHolder(mHeaderView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_image, parent, false);
        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(ListHolder holder, int position) {
        holder.itemView.setTag(position);
        if (mHeaderView == null) {
            holder.setData(datas.optJSONObject(position));
        } else {
            // For row 0, optJSONObject(-1) returns null. setData returns before reading it because
            // that holder is the header.
            holder.setData(datas.optJSONObject(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        if (mHeaderView == null) {
            return datas != null ? datas.length() : 0;
        } else {
            // The header counts as one row even when the array is null.
            return datas != null ? datas.length() + 1 : 1;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {

        NetworkImageView imageView;

        ListHolder(View itemView) {
            super(itemView);
            // The header gets no imageView lookup, so the field stays null; setData returns before
            // using it for the header.
            if (itemView == mHeaderView) {
                return;
            }
            imageView = itemView.findViewById(R.id.imageView);
        }

        void setData(JSONObject obj) {
            if (itemView == mHeaderView) {
                return;
            }
            String url = obj.optString("url");
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("//")) {
                    url = "https:" + url;
                }
                imageView.setImageUrl(url, MyApp._mImageLoader());
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Height keeps the image's aspect ratio at screen width, e.g. 1080 * 1000 / 750 =
                // 1440. Multiplying first keeps integer precision. A zero or missing width leaves the
                // height to the picture. The cast requires imageView's parent to be a LinearLayout.
                params.height = obj.optInt("width") > 0 ? MyApp.width * obj.optInt("height") / obj.optInt("width") : LinearLayout.LayoutParams.WRAP_CONTENT;
                imageView.setLayoutParams(params);
            } else {
                // Fallback to "pic", sized from an optional "size" object. Without it, or without
                // its width, the height is left to the picture, as on a row bound for the first time.
                url = obj.optString("pic");

                if (!TextUtils.isEmpty(url)) {
                    imageView.setImageUrl(url, MyApp._mImageLoader());
                    JSONObject size = obj.optJSONObject("size");
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    // size is null-checked first, so a missing size object gives WRAP_CONTENT
                    // instead of a NullPointerException. For example, a width of 750 and a height
                    // of 500 give MyApp.width * 500 / 750.
                    params.height = size != null && size.optInt("width") > 0 ? MyApp.width * size.optInt("height") / size.optInt("width") : LinearLayout.LayoutParams.WRAP_CONTENT;
                    imageView.setLayoutParams(params);
                }
            }
        }
    }
}
