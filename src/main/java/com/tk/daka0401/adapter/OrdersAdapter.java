/*
 * Binds a JSONArray of order objects to RecyclerView rows, each showing a platform icon before the
 * title, order number with a copy button, note, picture, relation label, a date and the amounts.
 * Whole-row taps go to the OnRecycItemClickListener with the position stored in the row's tag, so
 * onBindViewHolder must set that tag before any click. Copy-button taps are handled by the holder
 * itself, which copies the order number kept in the button's tag to the system clipboard. The uid
 * given at construction is compared with each order's parent and grandpa fields to choose the
 * relation label.
 */
package com.tk.daka0401.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.tk.daka0401.utils.MyToast;
import com.tk.daka0401.utils.OnRecycItemClickListener;
import com.tk.daka0401.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ListHolder> implements View.OnClickListener {

    /**
     * The orders; if null, getItemCount reports 0 rows, and RecyclerView then never calls
     * onBindViewHolder, which reads the list without a check.
     */
    private JSONArray list;
    private OnRecycItemClickListener mItemClickListener;
    /**
     * Must be non-null because setData calls uid.equals directly on every bind.
     */
    private String uid;

    public OrdersAdapter(JSONArray list, String uid) {
        this.list = list;
        this.uid = uid;
    }

    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_orders, parent, false);
        // Every inflated row gets the adapter itself as its click listener; the tapped row is
        // found from the tag set in onBindViewHolder, not from the holder.
        convertView.setOnClickListener(this);
        return new ListHolder(convertView);
    }

    public void setItemClickListener(OnRecycItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        // The tag is rewritten on every bind so a recycled view reports its current position, e.g.
        // a view first bound at 2 and later rebound at 7 reports 7.
        holder.itemView.setTag(position);
        holder.setData(list.optJSONObject(position),position);
    }

    @Override
    public int getItemCount() {
        return list != null ? list.length() : 0;
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            // The cast expects the Integer set in onBindViewHolder.
            int position = (int) v.getTag();
            mItemClickListener.onItemClick(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Logs at error level on every call; the id is the position itself, so ids shift when rows
        // are inserted or removed.
        Log.e("OrdersAdapter", "OrdersAdapter:" + position);
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleTv,spendTv,awardTv, source_tag,create_at,order_no_tv,note_tv,order_tag;
        NetworkImageView picture;
        View cp_btn;

        ListHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.picture);
            titleTv = view.findViewById(R.id.titleTv);
            source_tag = view.findViewById(R.id.source_tag);
            create_at = view.findViewById(R.id.create_at);
            spendTv = view.findViewById(R.id.spendTv);
            awardTv = view.findViewById(R.id.awardTv);
            order_no_tv = view.findViewById(R.id.order_no_tv);
            cp_btn =  view.findViewById(R.id.cp_btn);
            note_tv = view.findViewById(R.id.note_tv);
            order_tag = view.findViewById(R.id.order_tag);
        }

        /**
         * position is used only to make each row's image URL distinct.
         */
        void setData(JSONObject data, long position) {

            //标题前加平台图标
            SpannableString ss = new SpannableString(" " + data.optString("title"));
            // The icon follows is_pdd (1 pdd2, 2 jd2, 3 wph2, 4 sn2, any other value taobao2), and
            // each later line overrides the earlier ones, so is_tmall equal to 1 wins over all of
            // them; e.g. is_pdd 2 with is_tmall 1 gives tmail2.
            int id = data.optInt("is_pdd") == 4 ? R.mipmap.sn2 : R.mipmap.taobao2;
            id = data.optInt("is_pdd") == 3 ? R.mipmap.wph2 : id;
            id = data.optInt("is_pdd") == 2 ? R.mipmap.jd2 : id;
            id = data.optInt("is_pdd") == 1 ? R.mipmap.pdd2 : id;
            id = data.optInt("is_tmall", 0)  == 1 ? R.mipmap.tmail2 : id;
            Drawable drawable = MyApp.context().getResources().getDrawable(id);
            // ImageSpan draws nothing sensible without bounds; the intrinsic size shows the icon
            // at its natural dimensions.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span;
            // ALIGN_CENTER exists only from API 29 (Q), so older devices fall back to baseline
            // alignment.
            span = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_CENTER)
                    : new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            // The span covers only the leading space added before the title, so the icon takes
            // that one character's place and the title text stays intact.
            ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            titleTv.setText(ss);

            String order_no = data.optString("order_no");
            if(!TextUtils.isEmpty(order_no)) {
                order_no_tv.setText("订单号 " + order_no);
                // The button's tag carries the text that onClick copies; the empty tag in the else
                // branch makes onClick show the failure toast.
                cp_btn.setTag(order_no);
            }else {
                order_no_tv.setText("    ");
                cp_btn.setTag("");
            }
            cp_btn.setOnClickListener(this);


            //处理备注
            String note = data.optString("note");
            if(!TextUtils.isEmpty(note)) {
                note_tv.setText(note);
            }else {
                note_tv.setText("    ");
            }
            cp_btn.setOnClickListener(this);




            picture.setErrorImageResId(R.mipmap.default_box);
            picture.setDefaultImageResId(R.mipmap.default_box);
            // Appending ?i= and the position makes the same picture at two positions count as two
            // different URLs for the image loader.
            picture.setImageUrl(data.optString("pic")+ "?i=" + position, MyApp._mImageLoader());

            // parent is checked before grandpa, so an order whose parent and grandpa both equal
            // uid gets the first label; the three branches give distinct enabled/selected pairs
            // (false,false), (true,true) and (true,false) for the layout to style.
            if(uid.equals(data.optString("parent"))) {
                source_tag.setText("徒弟");
                source_tag.setEnabled(false);
                source_tag.setSelected(false);
            }
            else if(uid.equals(data.optString("grandpa"))) {
                source_tag.setText("徒孙");
                source_tag.setEnabled(true);
                source_tag.setSelected(true);
            }
            else {
                source_tag.setText("自己");
                source_tag.setEnabled(true);
                source_tag.setSelected(false);
            }

            String tag = data.optString("tag");
            if(!TextUtils.isEmpty(tag)) {
                order_tag.setText(tag);
                order_tag.setVisibility(View.VISIBLE);
            }else {
                // GONE rather than INVISIBLE, so an order without a tag leaves no empty gap.
                order_tag.setVisibility(View.GONE);
            }

            // optLong returns 0 for a missing field, so an order without settlement_at falls back
            // to showing its creation time.
            long settlement_at = data.optLong("settlement_at");
            if(settlement_at > 0) {
                create_at.setText("收货时间 " + dateFormat( settlement_at));
            }else {
                long order_created_at = data.optLong("order_created_at");
                create_at.setText("下单时间 " + dateFormat( order_created_at));
            }



            spendTv.setText("消费金额：¥" + Utils.convert2Point(data.optString("payment_amount")));
            // order_status -1 takes priority over settlement; otherwise settlement_status 1 shows
            // the reward as paid and any other value as an estimate, both from the expect field.
            if(data.optInt("order_status") == -1) {
                awardTv.setText("失效订单");
            }else {
                if(data.optInt("settlement_status") == 1)
                    awardTv.setText("已发奖励：¥" + Utils.convert2Point(data.optString("expect")));
                else
                    awardTv.setText("奖励预估：¥" + Utils.convert2Point(data.optString("expect")));
            }
        }

        //时间戳秒->毫秒
        String dateFormat(long seconds) {
            // Timestamps arrive in seconds and Date needs milliseconds, e.g. 60 becomes 60000 ms;
            // the multiplication is done in long, and the pattern omits the year.
            Log.d("dateFormat", "dateFormat：" + seconds);
            Date date = new Date(seconds*1000);
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE).format(date);
        }

        @Override
        public void onClick(View v) {
            // The clicked view is the copy button, so its tag is the order number stored in
            // setData; a missing clipboard service or an empty tag ends in the failure toast.
            ClipboardManager cmb = (ClipboardManager) MyApp.context().getSystemService(Context.CLIPBOARD_SERVICE);
            if(cmb != null) {
                // TextUtils.isEmpty is also true for null, so a button with no tag counts as a
                // failure.
                if (!TextUtils.isEmpty((String) v.getTag())) {
// 将文本内容放到系统剪贴板里。
                    cmb.setPrimaryClip(ClipData.newPlainText("订单号", "" + v.getTag()));
                    MyToast.Toast("复制成功");
                } else {
                    MyToast.Toast("复制失败");
                }
            }else
            {
                MyToast.Toast("复制失败");
            }
        }

    }
}
