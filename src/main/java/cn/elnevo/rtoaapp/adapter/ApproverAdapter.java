/*
 * A list adapter that shows one row per department, each with a checkbox per staff member. Ticked
 * staff are kept in a static list that every instance shares. getView rebuilds a row's staff views
 * each time and sets each box from that list, and clicking a box adds or removes that staff
 * member. Callers read the picks through getListChecked and reset them with listClear.
 */
package cn.elnevo.rtoaapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.bean.Approver;
import cn.elnevo.rtoaapp.bean.Staff;

import java.util.ArrayList;
import java.util.List;

public class ApproverAdapter extends BaseAdapter {
    /**
     * Because the list is static, selections outlive any one adapter or screen until listClear is
     * called; contains and remove match entries through Staff.equals.
     */
    private static List<Staff> listChecked = new ArrayList<>();
    private final List<Approver> mList;
    private final Context mContext;

    public ApproverAdapter(Context context, List<Approver> list) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row takes the holder stored in its tag, so this new holder is only filled
        // when the view is inflated.
        ViewHolder viewHolder = new ViewHolder();
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_approver, null);
            viewHolder.department = view.findViewById(R.id.department);
            viewHolder.layout = view.findViewById(R.id.layout_staff);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        Approver item = mList.get(i);
        viewHolder.department.setText(item.getDepartment());
        // A recycled row still holds the previous department's staff views, so they are removed
        // before the current ones are added.
        viewHolder.layout.removeAllViews();
        for (Staff staff : item.getListStaff()) {
            View staffView = LayoutInflater.from(mContext).inflate(R.layout.staff_item, null);
            TextView text_name = staffView.findViewById(R.id.item_name);
            text_name.setText(staff.getName());
            // A redrawn box shows again whether that staff member is in listChecked.
            CheckBox checkBox = staffView.findViewById(R.id.item_checkbox);
            checkBox.setChecked(listChecked.contains(staff));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already reflects the new state when the click listener runs, so a
                    // tick adds the staff member and an untick removes one matching entry.
                    if (checkBox.isChecked()) {
                        listChecked.add(staff);
                    } else {
                        listChecked.remove(staff);
                    }
                }
            });
            viewHolder.layout.addView(staffView);
        }
        return view;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in the boxes
     * on the next redraw.
     */
    public static List<Staff> getListChecked() {
        return listChecked;
    }

    public static void listClear() {
        listChecked.clear();
    }

    static class ViewHolder {
        TextView department;
        LinearLayout layout;
    }
}
