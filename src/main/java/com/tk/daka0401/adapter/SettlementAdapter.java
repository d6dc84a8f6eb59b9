/*
 * Feeds an ExpandableListView from a JSONArray of groups, each group object holding a title, a
 * total and a "list" array of settlement entries. Group rows show title and total; child rows show
 * each entry's title, expected profit, creation and settlement dates and payment amount. Both view
 * methods reuse convertView through a holder stored in the view's tag and read their data back
 * through getGroup and getChild.
 */
package com.tk.daka0401.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.tbk.taoquan.R;
import com.tk.daka0401.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettlementAdapter extends BaseExpandableListAdapter {

    private Context context;
    private JSONArray data;

    public SettlementAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getGroupCount() {
        // Unlike the RecyclerView adapters here, there is no null check, so data must be non-null.
        return data.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONObject group = data.optJSONObject(groupPosition);
        // optJSONArray returns null when a group has no "list" array, so every group must contain
        // one or length() throws.
        return group.optJSONArray("list").length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.optJSONObject(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        JSONObject group = data.optJSONObject(groupPosition);
        return group.optJSONArray("list").optJSONObject(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain indexes: group ids are group positions and child ids positions within their
     * group, so children of different groups share ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        // Views are inflated and looked up only for a fresh row; a recycled convertView already
        // carries its GroupViewHolder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_settlement_group, parent, false);
            holder = new GroupViewHolder();
            holder.title_tv = convertView.findViewById(R.id.title_tv);
            holder.total_tv = convertView.findViewById(R.id.total_tv);
            convertView.setTag(holder);
        }else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        JSONObject group = (JSONObject) getGroup(groupPosition);
        holder.title_tv.setText(group.optString("title"));
        holder.total_tv.setText("¥ " + Utils.convert2Point(group.optString("total")));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder = null;
        // Same reuse pattern as the group view, with a ChildViewHolder kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_settlement, parent, false);
            holder = new ChildViewHolder();
            holder.title_tv = convertView.findViewById(R.id.title_tv);
            holder.profit_tv = convertView.findViewById(R.id.profit_tv);
            holder.created_at_tv = convertView.findViewById(R.id.created_at_tv);
            holder.settement_at_tv = convertView.findViewById(R.id.settement_at_tv);
            holder.amount_tv = convertView.findViewById(R.id.amount_tv);
            convertView.setTag(holder);
        }else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        JSONObject child = (JSONObject) getChild(groupPosition, childPosition);
        holder.title_tv.setText(child.optString("title"));
        holder.profit_tv.setText("¥ " + Utils.convert2Point(child.optString("expect")));
        // Both dates go through dateFormat as seconds; a missing field reads as 0 and so formats
        // as the epoch start in the device time zone.
        holder.created_at_tv.setText("创建日期" + dateFormat(child.optLong("order_created_at")));
        holder.settement_at_tv.setText("结算日期" + dateFormat(child.optLong("settlement_at")));
        holder.amount_tv.setText("订单金额¥" + Utils.convert2Point(child.optString("payment_amount")));
        return convertView;
    }

    private String dateFormat(long seconds) {
        Log.d("dateFormat", "dateFormat：" + seconds);
        // Seconds are multiplied by 1000 in long arithmetic for Date, e.g. 3600 becomes 3600000
        // ms.
        Date date = new Date(seconds*1000);
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE).format(date);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on child rows reach the list's child click listener.
        return true;
    }

    static class GroupViewHolder {
        TextView total_tv,title_tv;
    }

    static class ChildViewHolder {
        TextView title_tv,profit_tv;
        TextView created_at_tv;
        TextView settement_at_tv;
        TextView amount_tv;
    }


}
