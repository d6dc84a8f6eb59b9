/*
 * RecyclerView adapter for product rows built from a JSONArray. An optional header view at row 0
 * shifts every data index down by one. Flags set at construction, or before rows are created, pick
 * the layout (search), show a select toggle (xuanpin) and replace the commission line with a
 * subsidy line (type 1). Clicks on a row, on the select toggle and on the video button go to
 * listeners set by the caller. Binding chooses a platform icon, a price label and the sales text
 * from the is_pdd and is_tmall fields.
 */
package com.tk.daka0401.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.ListHolder> implements View.OnClickListener {

    /**
     * The header always sits at row 0, so this constant also serves as the position passed to
     * notifyItemInserted.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;
    private JSONArray datas;
    private OnRecycItemClickListener mItemClickListener;
    private View mHeaderView;
    private boolean search;
    private boolean xuanpin;
    private View.OnClickListener mSelectClickListener;
    private View.OnClickListener mVideoClickListener;
    /**
     * A value of 1 shows the tlj field as a subsidy. Any other value shows the expect field as
     * commission.
     */
    private int type = 0;

    public GoodsAdapter(JSONArray datas) {
        this.datas = datas;
        xuanpin = false;
        search = false;
    }

    public GoodsAdapter(JSONArray datas,int type) {
        this.datas = datas;
        xuanpin = false;
        search = false;
        this.type = type;
    }
    /**
     * This is read in onCreateViewHolder and setData. Holders created before the change keep the
     * layout they were inflated with, so set it before rows appear.
     */
    public void setSearch(boolean search) {
        this.search = search;
    }

    /**
     * This delegates to the one-argument constructor, so type stays 0.
     */
    public GoodsAdapter(JSONArray datas, boolean xuanpin) {
        this(datas);
        this.xuanpin = xuanpin;
    }

    public void refreshLevel() {
    }

    /**
     * The tag is the adapter position set in onBindViewHolder, header included. With a header, the
     * first product reports 1, not 0.
     */
    @Override
    public void onClick(View view) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick((Integer) view.getTag());
        }
    }

    public void setItemClickListener(OnRecycItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setSelectClickListener(View.OnClickListener listener) {
        mSelectClickListener = listener;
    }

    public void setVideoClickListener(View.OnClickListener listener) {
        mVideoClickListener = listener;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyItemInserted(TYPE_HEADER);
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView != null && position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    @NonNull
    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The header holder wraps the caller's view itself; the ListHolder constructor skips its
        // view lookups for it.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new ListHolder(mHeaderView);
        }
        View view;
        if (search) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_goods2, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_goods, parent, false);
        }
        // Only product rows get the row click listener; the header never does.
        view.setOnClickListener(this);
        return new ListHolder(view);
    }

    @Override

    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        holder.itemView.setTag(position);
        if (mHeaderView == null) {
            holder.setData(datas.optJSONObject(position), search, position);
        } else {
            // With a header, row 0 is left unbound and product i sits at row i+1. For example, row
            // 3 shows datas[2].
            if (position >= 1) {
                holder.setData(datas.optJSONObject(position - 1), search, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mHeaderView == null) {
            return datas != null ? datas.length() : 0;
        } else {
            // The extra row is for the header, so a null array still shows the header alone.
            return datas != null ? datas.length() + 1 : 1;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {

        TextView priceTv;
        TextView endpriceTv;
        NetworkImageView pictureView;
        TextView title;
        TextView expect;
        TextView volume;
        TextView coupon;
        View couponView;
        TextView seller;
        View videoBtn;
        View item_select;

        ListHolder(View itemView) {
            super(itemView);
            // This is an identity check against the header view. The header has none of the
            // product views, so the lookups below would only return null.
            if (itemView == mHeaderView) {
                return;
            }
            title = itemView.findViewById(R.id.title);
            priceTv = itemView.findViewById(R.id.price);
            endpriceTv = itemView.findViewById(R.id.endprice);
            coupon = itemView.findViewById(R.id.coupon);
            expect = itemView.findViewById(R.id.expect);
            volume = itemView.findViewById(R.id.volume);
            seller = itemView.findViewById(R.id.seller);
            videoBtn = itemView.findViewById(R.id.video);
            pictureView = itemView.findViewById(R.id.picture);
            couponView = itemView.findViewById(R.id.couponView);
            item_select = itemView.findViewById(R.id.item_select);
            // xuanpin and mSelectClickListener are read once per holder, here. The select listener
            // must therefore be set before rows are created to reach every row.
            if (xuanpin) {
                item_select.setVisibility(View.VISIBLE);
                item_select.setOnClickListener(mSelectClickListener);
            } else {
                item_select.setVisibility(View.GONE);
            }
        }

        String dateFormat(long timestamp) {
            Log.d("dateFormat", "dateFormat：" + timestamp);
            Date date = new Date(timestamp * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE);
            return sdf.format(date);
        }

        void setData(JSONObject obj, boolean search, int position) {
            // The leading space is the one character the platform icon span covers, at index 0.
            SpannableString ss = new SpannableString(" " + obj.optString("title"));
            // The toggle is tagged with the data index, not the row position, so its listener can
            // index datas directly.
            if (mHeaderView == null) {
                item_select.setTag(position);
            } else {
                item_select.setTag(position-1);
            }
            //taobao, tmall, jd, pdd, sn,wph
            int icon;
            // is_pdd values 1 to 4 each get their own icon. A missing key, 0 or any other value
            // falls through to is_tmall, where 1 picks one icon and anything else picks the other.
            switch (obj.optInt("is_pdd", 0)) {
                case 1:
                    icon = R.mipmap.pdd2;
                    break;
                case 2:
                    icon = R.mipmap.jd2;
                    break;
                case 3:
                    icon = R.mipmap.wph2;
                    break;
                case 4:
                    icon = R.mipmap.sn2;
                    break;
                default:
                    icon = obj.optInt("is_tmall", 0) == 1? R.mipmap.tmail2 : R.mipmap.taobao2;
            }
            Drawable drawable = MyApp.context().getResources().getDrawable(icon);
            // An ImageSpan drawable needs bounds; the intrinsic size draws the icon at its natural
            // size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span;
            // ALIGN_CENTER exists only from API 29; older versions align the icon to the baseline.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_CENTER);
            } else {
                span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            }
            ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	//设置图片在文本对应的位置
            title.setText(ss);

            pictureView.setErrorImageResId(R.mipmap.default_box);
            pictureView.setDefaultImageResId(R.mipmap.default_box);
            String picUrl = obj.optString("picture");
            // The last requested URL is kept as the view tag. setImageUrl is skipped when the tag
            // already matches, so rebinding the same product does not restart its load.
            if (picUrl == null || !picUrl.equals(pictureView.getTag())) {
                pictureView.setImageUrl(picUrl, MyApp._mImageLoader());
            }
            pictureView.setTag(picUrl);

            // The button shows only outside select mode, when a video listener is set and
            // video_url is non-empty. The URL is stored as the tag in every case for the listener
            // to read.
            if (!xuanpin && mVideoClickListener != null && !TextUtils.isEmpty(obj.optString("video_url"))) {
                videoBtn.setVisibility(View.VISIBLE);
            } else {
                videoBtn.setVisibility(View.GONE);
            }
            videoBtn.setTag(obj.optString("video_url"));
            videoBtn.setOnClickListener(mVideoClickListener);

            // The sales line takes the first that applies: a last-visit time in grey, a note in
            // red, otherwise the sales count.
            if (!TextUtils.isEmpty(obj.optString("lastvisit"))) {
                volume.setTextColor(Color.parseColor("#A2A2A2"));
                long visit = obj.optLong("lastvisit");
                volume.setText("上次浏览：" + dateFormat(visit));
            } else if (!TextUtils.isEmpty(obj.optString("note"))) {
                volume.setTextColor(Color.parseColor("#FF2020"));
                volume.setText(obj.optString("note"));
            } else {
                volume.setTextColor(Color.parseColor("#A2A2A2"));
                int sale = obj.optInt("volume");
                String prefix = "月销量 ";
                // For is_pdd 2 the count is labelled as comments instead of monthly sales.
                if (obj.optInt("is_pdd", 0) == 2) {
                    prefix = "评论数 ";
                }
                // From 100000 the count uses integer division by ten thousand, e.g. 123456 shows
                // 12万. From 10000 it keeps one decimal in the device locale's format, e.g. 12345
                // shows 1.2万. Below that the raw count is shown.
                if (sale >= 100000) {
                    volume.setText(prefix + (sale / 10000) + "万");
                } else if (sale >= 10000) {
                    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
                    df.setMaximumFractionDigits(1);
                    volume.setText(prefix + df.format(sale / 10000.0) + "万");
                } else {
                    volume.setText(prefix + sale);
                }
            }
            if (type == 1) {
                expect.setText("补贴：¥" + Utils.convert2Point(obj.optInt("tlj")));
            } else {
                expect.setText("预估佣金：¥" + Utils.convert2Point(obj.optInt("expect")));
            }
            int coupon_value = obj.optInt("coupon_value");
            if (coupon_value > 0) {
                coupon.setText(Utils.convertMax2Point(coupon_value)+"元");
                couponView.setVisibility(View.VISIBLE);
            } else {
                couponView.setVisibility(View.GONE);
            }
            // The selection state is read from the object on every bind, so it follows the data
            // rather than the recycled view.
            item_select.setSelected(obj.optBoolean("selected"));
            // The null check lets an inflated layout leave out the seller view.
            if (seller != null) {
                seller.setText(obj.optString("seller"));
            }
            int price = obj.optInt("price");
            int endprice = obj.optInt("endprice");
            endpriceTv.setText("¥" + Utils.convertMax2Point(endprice));

            // The search layout hides the original price when it equals the final price; otherwise
            // it shows it struck through.
            if (search) {
                if (price == endprice) {
                    priceTv.setVisibility(View.GONE);
                } else {
                    priceTv.setVisibility(View.VISIBLE);
                    priceTv.setText("¥" + Utils.convertMax2Point(obj.optInt("price")));
                    priceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间划线
                }
            } else {


                // Outside search the price is always shown, with a label chosen from is_pdd. A
                // value of 0 or any unlisted value gets the last label.
                if (obj.optInt("is_pdd", 0) == 4) {
                    priceTv.setText("苏宁价 " + "¥" + Utils.convertMax2Point(price));
                } else  if (obj.optInt("is_pdd", 0) == 3) {
                    priceTv.setText("唯品会价 " + "¥" + Utils.convertMax2Point(price));
                } else if (obj.optInt("is_pdd", 0) == 2) {
                    priceTv.setText("京东价 " + "¥" + Utils.convertMax2Point(price));
                } else if (obj.optInt("is_pdd", 0) == 1) {
                    priceTv.setText("拼多多价 " + "¥" + Utils.convertMax2Point(price));
                } else {
                    priceTv.setText("淘宝价 " + "¥" + Utils.convertMax2Point(price));
                }
            }
        }
    }

}
