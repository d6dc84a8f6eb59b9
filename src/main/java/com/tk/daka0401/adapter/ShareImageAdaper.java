/*
 * Lists share images from a JSONArray of URLs and lets the user toggle which are selected, keeping
 * the selection as positions in an ArraySet that callers read through getSelected. Position 0 is
 * the poster: its bitmap is built by Utils.sharePicView from item, the first URL and link, then
 * saved to a file and to MyApp.mCache under ShareActivity.SHARE_PIC_PATH so later binds reuse it.
 * Other positions load their URL through the shared image loader. A string tag on each image view
 * records whether it currently holds the poster, so a poster that arrives late is set only if the
 * view still belongs to position 0.
 */
package com.tk.daka0401.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.activity.ShareActivity;
import com.tk.daka0401.utils.BitmapUtils;
import com.tk.daka0401.utils.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareImageAdaper extends RecyclerView.Adapter<ShareImageAdaper.ListHolder> implements View.OnClickListener {

    private JSONArray datas;
    /**
     * Holds positions, not URLs; it starts with 0 so the poster is selected by default.
     */
    private ArraySet<Integer> selected;
    private JSONObject item;
    private String link;

    public ShareImageAdaper(JSONArray datas, JSONObject item, String link) {
        this.datas = datas;
        this.selected = new ArraySet<>();
        this.selected.add(0);
        this.item = item;
        this.link = link;
    }

    /**
     * Returns the live set, so the caller sees every later toggle.
     */
    public ArraySet<Integer> getSelected() {
        return selected;
    }

    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_share_image, parent, false);
        convertView.setOnClickListener(this);
        return new ListHolder(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.setData(position,datas.optString(position));
    }

    @Override
    public int getItemCount() {
        return datas != null ? datas.length() : 0;
    }

    @Override
    public void onClick(View v) {
        // Toggles membership, e.g. tapping position 2 adds it and tapping again removes it; the
        // whole list is redrawn so every selector matches the set.
        Integer position = (Integer) v.getTag();
        if(selected.contains(position)) {
            selected.remove(position);
        }else {
            selected.add(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {

        ImageButton item_selector;
        View is_qrpic;
        NetworkImageView imageView;

        ListHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            item_selector = view.findViewById(R.id.item_selector);
            // A non-clickable selector lets taps fall through to the row, whose click listener
            // toggles the selection.
            item_selector.setClickable(false);
            is_qrpic = view.findViewById(R.id.is_qrpic);
        }

        void setData(int position, String url) {
            if(selected.contains(position)) {
                item_selector.setSelected(true);
            }else {
                item_selector.setSelected(false);
            }
            itemView.setTag(position);
            if(position == 0) {
                is_qrpic.setVisibility(View.VISIBLE);
                // Tag "1" marks this view as showing the poster; the asynchronous callback checks
                // it because the view may be rebound to another position before the poster is
                // ready.
                imageView.setTag(R.string.pic_chooser,"1");
                final Bitmap cachedPoster = MyApp.mCache.get(ShareActivity.SHARE_PIC_PATH);
                // Clears any URL left from an earlier binding of this recycled view before the
                // poster bitmap is shown.
                imageView.setImageUrl(null, MyApp._mImageLoader());
                if(cachedPoster == null) {
                    Log.e("ShareImageAdaper", "ShareImageAdaper:bitmap2 == null");
                    Utils.sharePicView(item,url,link, new Utils.ImageListener(){
                        @Override
                        public void onBitmapReceive(Bitmap poster) {
                            //缓存
                            BitmapUtils.toFile2(poster, new File(Utils.filePath(), ShareActivity.SHARE_PIC_PATH));
                            MyApp.mCache.put(ShareActivity.SHARE_PIC_PATH, poster);
                            if ("1".equals(imageView.getTag(R.string.pic_chooser))) {
                                imageView.setImageBitmap(poster);
                            }
                        }
                    });
                }else {
                    Log.e("ShareImageAdaper", "ShareImageAdaper:bitmap2 != null," + imageView.getTag(R.string.pic_chooser));
                    if("1".equals(imageView.getTag(R.string.pic_chooser))) {
                        Log.e("ShareImageAdaper", "ShareImageAdaper:bitmap2 != null,setImageBitmap," + imageView.getTag(R.string.pic_chooser));
                        imageView.setImageBitmap(cachedPoster);
                    }
                }
            }else {
                is_qrpic.setVisibility(View.GONE);
                // Tag "2" marks a URL image, so a late poster callback leaves this view alone.
                imageView.setTag(R.string.pic_chooser,"2");
                imageView.setImageUrl(url, MyApp._mImageLoader());
            }
        }
    }
}
