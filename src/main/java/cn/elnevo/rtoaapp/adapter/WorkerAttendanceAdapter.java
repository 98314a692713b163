/*
 * Lists workers for attendance and gives each row one action that matches its "state": register a
 * face, clock in, or a done marker. A register click starts FaceRegister for a result, passing the
 * worker's id number, group and project. A clock-in click first records the row position in
 * clickIndex, then starts the liveness activity for a result. The liveness intent carries no row
 * data, so the clicked position is kept here and exposed through getClickIndex.
 */
package cn.elnevo.rtoaapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.FaceLivenessExpActivity;
import cn.elnevo.rtoaapp.activity.FaceRegister;
import cn.elnevo.rtoaapp.model.Const;

import java.util.HashMap;
import java.util.List;

public class WorkerAttendanceAdapter extends BaseAdapter {
    /**
     * Rows are string maps. "name" and "state" are read on every bind, while the id keys are read
     * only when register is clicked.
     */
    private final List<HashMap<String, String>> mList;
    private final Activity mContext;
    /**
     * Position of the last clock-in click. It is -1 until the first click and is never reset in
     * this class.
     */
    private int clickIndex = -1;

    public WorkerAttendanceAdapter(Activity context, List<HashMap<String, String>> list) {
        mList = list;
        mContext = context;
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_worker_attendance, null);
            holder.text_name = view.findViewById(R.id.text_name);
            holder.text_register = view.findViewById(R.id.text_register);
            holder.text_clock_in = view.findViewById(R.id.text_clock_in);
            holder.text_ok = view.findViewById(R.id.text_ok);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        HashMap<String, String> map = mList.get(position);
        holder.text_name.setText(map.get("name"));
        String state = map.get("state");
        // Each known state makes exactly one of the three action views visible and hides the other
        // two, and any other state hides all three. For example, "clockIn" shows only the clock-in
        // text.
        switch (state) {
            case "register":
                holder.text_register.setVisibility(View.VISIBLE);
                holder.text_clock_in.setVisibility(View.GONE);
                holder.text_ok.setVisibility(View.GONE);
                break;
            case "clockIn":
                holder.text_clock_in.setVisibility(View.VISIBLE);
                holder.text_register.setVisibility(View.GONE);
                holder.text_ok.setVisibility(View.GONE);
                break;
            case "ok":
                holder.text_ok.setVisibility(View.VISIBLE);
                holder.text_register.setVisibility(View.GONE);
                holder.text_clock_in.setVisibility(View.GONE);
                break;
            default:
                holder.text_ok.setVisibility(View.GONE);
                holder.text_register.setVisibility(View.GONE);
                holder.text_clock_in.setVisibility(View.GONE);
                break;
        }
        // Listeners are set on every bind so that a recycled view acts on the map and position of
        // the row it now shows.
        holder.text_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext, FaceRegister.class);
                // FaceRegister receives the "worker" attendance type together with the row's id
                // number, group and project.
                intent.putExtra("attendanceType","worker");
                intent.putExtra("idNumber",map.get("idNumber"));
                intent.putExtra("groupID",map.get("groupID"));
                intent.putExtra("projectID",map.get("projectID"));
                // The result comes back to the hosting activity under REQUEST_CODE_REGISTER_FACE.
                mContext.startActivityForResult(intent,Const.REQUEST_CODE_REGISTER_FACE);
            }
        });
        holder.text_clock_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is saved before the activity starts, because its result arrives
                // later in the hosting activity, where the row is no longer known.
                clickIndex = position;
                Intent intent = new Intent(mContext, FaceLivenessExpActivity.class);
                mContext.startActivityForResult(intent, Const.REQUEST_CODE_CLOCK_IN);
            }
        });
        return view;
    }

    private static class ViewHolder {
        TextView text_name;
        TextView text_register;
        TextView text_clock_in;
        TextView text_ok;
    }

    /**
     * Returns the position saved by the last clock-in click, or -1 if no clock-in click has
     * happened yet.
     */
    public int getClickIndex() {
        return clickIndex;
    }
}
