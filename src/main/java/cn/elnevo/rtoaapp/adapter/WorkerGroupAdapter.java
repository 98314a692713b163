/*
 * Shows worker group maps as rows from item_worker_group, filling one text view from "groupName"
 * and another from "detail". Views are recycled through a ViewHolder tag, and positions serve as
 * item IDs.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;

import java.util.HashMap;
import java.util.List;

/**
 * 民工班组列表，每行显示"groupName"和"detail"
 */
public class WorkerGroupAdapter extends BaseAdapter {
    private Context mContext;
    private List<HashMap<String, String>> list;

    public WorkerGroupAdapter(Context mContext, List<HashMap<String, String>> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row caches its two text views in a ViewHolder tag; a recycled row reuses that
        // holder instead of calling findViewById again.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_worker_group, null);
            holder = new ViewHolder();
            holder.groupName = convertView.findViewById(R.id.text_group_name);
            holder.detail = convertView.findViewById(R.id.text_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, String> map = list.get(position);
        // Both values are looked up by key, so a map lacking either key passes null to setText.
        holder.groupName.setText(map.get("groupName"));
        holder.detail.setText(map.get("detail"));
        return convertView;
    }

    static class ViewHolder {
        TextView groupName;
        TextView detail;
    }
}
