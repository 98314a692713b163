/*
 * Shows a list of CheckItem machine check records: each item becomes one item_machine_check row
 * whose four text fields are copied straight from the bean.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.CheckItem;

import java.util.List;

/**
 * 机器检查记录适配器
 */
public class CheckAdapter extends BaseAdapter{
	private final Context mContext;
	private final List<CheckItem> mList;
	
	public CheckAdapter(Context context, List<CheckItem> list) {
		this.mList = list;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A holder is created on every call but kept only when a row is inflated; for recycled
		// rows it is replaced by the one stored in the tag.
		ViewHolder h = new ViewHolder();
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_machine_check, null);
			h.machine_today = convertView.findViewById(R.id.text_machine_today);
			h.machine_check = convertView.findViewById(R.id.text_machine_check);
			h.check_date = convertView.findViewById(R.id.text_check_date);
			h.check_name = convertView.findViewById(R.id.text_check_name);
			convertView.setTag(h);
		}else{
			h = (ViewHolder) convertView.getTag();
		}
		// All four texts are set on every bind, so a recycled row never keeps values from an
		// earlier item.
		CheckItem bean = mList.get(position);
		h.machine_today.setText(bean.getMachineToday());
		h.machine_check.setText(bean.getMachineCheck());
		h.check_date.setText(bean.getCheckDate());
		h.check_name.setText(bean.getCheckName());
		return convertView;
	}

	private static class ViewHolder{
		TextView machine_today, machine_check, check_date,check_name;
	}
}
