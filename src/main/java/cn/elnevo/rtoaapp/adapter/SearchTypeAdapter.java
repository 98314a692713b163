/*
 * Shows an array of type names as grid cells, one name per cell. getItem returns the name string
 * itself and positions serve as IDs.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;

/**
 * 搜索类型网格，每格一个类型名称
 */
public class SearchTypeAdapter extends BaseAdapter {
    private Context mContext;
    private String[] titles;

    public SearchTypeAdapter(Context mContext, String[] titles) {
        this.mContext = mContext;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of item_search_type is cast to TextView, so that layout must be a bare
        // TextView; recycled cells only get new text.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_search_type, null);
        }
        ((TextView) convertView).setText(titles[position]);
        return convertView;
    }
}
