/*
 * Shows a list of maps as single text rows, using each map's "result" value. Positions serve as
 * item IDs, and the caller's list is read live on every bind.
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
 * 搜索结果列表，每行显示"result"
 */
public class SearchResultAdapter extends BaseAdapter {
    private Context mContext;
    private List<HashMap<String, String>> list;

    public SearchResultAdapter(Context mContext, List<HashMap<String, String>> list) {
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
        // The inflated layout's root is cast straight to TextView, so item_search_result must have
        // a TextView as its root; recycled rows skip inflation and only get new text.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_search_result, null);
        }
        ((TextView) convertView).setText(list.get(position).get("result"));
        return convertView;
    }
}
