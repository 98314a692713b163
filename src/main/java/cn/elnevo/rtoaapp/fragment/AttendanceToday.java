/*
 * A fragment for today's attendance that only inflates its layout and returns it, with no data
 * loading or view binding.
 */
package cn.elnevo.rtoaapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.elnevo.rtoaapp.R;

public class AttendanceToday extends Fragment {

    private String mTitle;
    private TextView titleTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        View fragmentView = inflater.inflate(R.layout.fragment_attendance_today,container,false);
        return fragmentView;
    }
}
