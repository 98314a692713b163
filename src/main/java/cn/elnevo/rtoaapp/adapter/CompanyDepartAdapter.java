/*
 * Adapts a list of DepartItem into rows from item_company_depart, each showing the department name
 * and its head count followed by 人. Positions double as item IDs. The list is kept by reference,
 * so changes the caller makes appear after notifyDataSetChanged.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.view.DepartItem;

import java.util.List;

/**
 * 公司部门列表，每行显示部门名称和人数
 */
public class CompanyDepartAdapter extends BaseAdapter {
    private Context mContext;
    private List<DepartItem> list;

    public CompanyDepartAdapter(Context mContext, List<DepartItem> list) {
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
        // A new row is inflated and its two text views are cached in a ViewHolder tag; a recycled
        // row reuses that holder instead of looking the views up again.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_company_depart, null);
            holder = new ViewHolder();
            holder.departName = convertView.findViewById(R.id.text_depart_name);
            holder.num = convertView.findViewById(R.id.text_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DepartItem item = list.get(position);
        holder.departName.setText(item.getDepartName());
        // The count is joined to the unit as text, so a count of 12 shows as "12人".
        holder.num.setText(item.getNum() + "人");
        return convertView;
    }

    static class ViewHolder {
        TextView departName;
        TextView num;
    }
}
