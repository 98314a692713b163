/*
 * Shows the signed-in user's attendance summary for one month, grouped into the "late", "early",
 * "missing" and "absenteeism" lists returned by the server. On creation it hides the content
 * behind a progress bar, requests the current month, and readJSONObject fills each category with a
 * count and one row per day. Tapping a category header expands or collapses its rows, and tapping
 * a row's action opens a chooser that starts FormNewActivity with that row's date and time. The
 * month label is shared state: the picker parses its text to preset the dialog, then writes the
 * chosen month back before reloading.
 */
package cn.elnevo.rtoaapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.FormNewActivity;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceMy extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout, kept so that init, the network callback and inflateItem can all
     * look up views after onCreateView returns.
     */
    private View viewFragment;
    ConstraintLayout layout_root;
    ProgressBar progress;
    TextView text_group;
    TextView text_month;
    ImageView img_month_more;
    ConstraintLayout layout_late;
    ConstraintLayout layout_early;
    ConstraintLayout layout_missing;
    ConstraintLayout layout_absenteeism;
    /**
     * Each *_more layout holds the day rows of one category; the matching img_*_more and
     * img_*_less icons form a pair that onClick swaps on every tap.
     */
    LinearLayout layout_late_more;
    LinearLayout layout_early_more;
    LinearLayout layout_missing_more;
    LinearLayout layout_absenteeism_more;
    ImageView img_late_more;
    ImageView img_early_more;
    ImageView img_missing_more;
    ImageView img_absenteeism_more;
    ImageView img_late_less;
    ImageView img_early_less;
    ImageView img_missing_less;
    ImageView img_absenteeism_less;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        viewFragment = inflater.inflate(R.layout.fragment_attendance_my, container, false);
        // init must run after inflation because every lookup goes through viewFragment.
        init();
        return viewFragment;
    }


    private void init() {
        layout_root = viewFragment.findViewById(R.id.layout_root);
        progress = viewFragment.findViewById(R.id.progress);
        // The content stays hidden until the first response arrives in the getNetData callback.
        layout_root.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        text_group = viewFragment.findViewById(R.id.text_group);
        text_month = viewFragment.findViewById(R.id.text_month);
        img_month_more = viewFragment.findViewById(R.id.img_month_more);

        layout_late = viewFragment.findViewById(R.id.layout_late);
        layout_early = viewFragment.findViewById(R.id.layout_early);
        layout_missing = viewFragment.findViewById(R.id.layout_missing);
        layout_absenteeism = viewFragment.findViewById(R.id.layout_absenteeism);
        layout_late.setOnClickListener(this);
        layout_early.setOnClickListener(this);
        layout_missing.setOnClickListener(this);
        layout_absenteeism.setOnClickListener(this);

        layout_late_more = viewFragment.findViewById(R.id.layout_late_more);
        layout_early_more = viewFragment.findViewById(R.id.layout_early_more);
        layout_missing_more = viewFragment.findViewById(R.id.layout_missing_more);
        layout_absenteeism_more = viewFragment.findViewById(R.id.layout_absenteeism_more);
        img_late_more = viewFragment.findViewById(R.id.img_late_more);
        img_early_more = viewFragment.findViewById(R.id.img_early_more);
        img_missing_more = viewFragment.findViewById(R.id.img_missing_more);
        img_absenteeism_more = viewFragment.findViewById(R.id.img_absenteeism_more);
        img_late_less = viewFragment.findViewById(R.id.img_late_less);
        img_early_less = viewFragment.findViewById(R.id.img_early_less);
        img_missing_less = viewFragment.findViewById(R.id.img_missing_less);
        img_absenteeism_less = viewFragment.findViewById(R.id.img_absenteeism_less);

        if (getActivity() != null) {
            ViewUtil.showHeadImage(viewFragment);
        }

        // The pattern zero-pads the month, so substring(0, 4) is the year and substring(5, 7) is
        // always two digits, for example "03" for March.
        final String yearMonth = new SimpleDateFormat("yyyy-MM", Locale.CHINESE).format(new Date(System.currentTimeMillis()));
        text_month.setText(yearMonth);

        // The first load uses the padded month; reloads from the picker pass it unpadded, such as
        // "3".
        getNetData(yearMonth.substring(0, 4), yearMonth.substring(5, 7));
        text_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and the arrow icon open the same picker, which reads its starting year
                // and month from the label's text.
                showDatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, text_month);
            }
        });
        img_month_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, text_month);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each case flips two things separately: which icon of the pair is visible, and whether
        // the category's row list is shown. Other views that use this listener fall through to
        // default and do nothing.
        switch (v.getId()) {
            case R.id.layout_late:
                if (img_late_more.getVisibility() == View.VISIBLE) {
                    img_late_more.setVisibility(View.GONE);
                    img_late_less.setVisibility(View.VISIBLE);
                } else {
                    img_late_more.setVisibility(View.VISIBLE);
                    img_late_less.setVisibility(View.GONE);
                }

                if (layout_late_more.getVisibility() == View.GONE) {
                    layout_late_more.setVisibility(View.VISIBLE);
                } else {
                    layout_late_more.setVisibility(View.GONE);
                }
                break;
            case R.id.layout_early:
                if (img_early_more.getVisibility() == View.VISIBLE) {
                    img_early_more.setVisibility(View.GONE);
                    img_early_less.setVisibility(View.VISIBLE);
                } else {
                    img_early_more.setVisibility(View.VISIBLE);
                    img_early_less.setVisibility(View.GONE);
                }

                if (layout_early_more.getVisibility() == View.GONE) {
                    layout_early_more.setVisibility(View.VISIBLE);
                } else {
                    layout_early_more.setVisibility(View.GONE);
                }
                break;
            case R.id.layout_missing:
                if (img_missing_more.getVisibility() == View.VISIBLE) {
                    img_missing_more.setVisibility(View.GONE);
                    img_missing_less.setVisibility(View.VISIBLE);
                } else {
                    img_missing_more.setVisibility(View.VISIBLE);
                    img_missing_less.setVisibility(View.GONE);
                }

                if (layout_missing_more.getVisibility() == View.GONE) {
                    layout_missing_more.setVisibility(View.VISIBLE);
                } else {
                    layout_missing_more.setVisibility(View.GONE);
                }
                break;
            case R.id.layout_absenteeism:
                if (img_absenteeism_more.getVisibility() == View.VISIBLE) {
                    img_absenteeism_more.setVisibility(View.GONE);
                    img_absenteeism_less.setVisibility(View.VISIBLE);
                } else {
                    img_absenteeism_more.setVisibility(View.VISIBLE);
                    img_absenteeism_less.setVisibility(View.GONE);
                }

                if (layout_absenteeism_more.getVisibility() == View.GONE) {
                    layout_absenteeism_more.setVisibility(View.VISIBLE);
                } else {
                    layout_absenteeism_more.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void getNetData(String year, String month) {
        // Year and month are inserted into the query exactly as given, with no encoding or
        // padding.
        String url = Const.host + "/App/Personnel/Attendance.ashx?mode=myTotal&year=" + year + "&month=" + month;
        new HttpUtil().getNetData(getActivity(), url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                // The spinner is hidden before parsing, so the content becomes visible even when
                // the body is not valid JSON. In that case the views keep whatever they showed
                // before.
                progress.setVisibility(View.GONE);
                layout_root.setVisibility(View.VISIBLE);
                // No charset is passed, so the platform default is used, which is UTF-8 on
                // Android.
                String str = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    readJSONObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void readJSONObject(JSONObject object) {
        try {
            // Only the exact string "true" counts as success; any other value shows the server's
            // "err" text in a toast. A missing key throws, and the catch below leaves the
            // categories filled so far unchanged.
            if (object.getString("result").equals("true")) {
                String group = "考勤组:" + object.getString("groupName");
                // The prefix takes 4 characters, so at most 6 characters of the group name
                // survive. An 8-character name gives 12 characters, which is cut to the first 10
                // plus "...".
                if (group.length() > 10) {
                    group = group.substring(0, 10) + "...";
                }
                text_group.setText(group);
                JSONArray arrayLate = object.getJSONArray("late");
                TextView text_late = viewFragment.findViewById(R.id.text_late);
                // The count is the array length followed by "次"; absenteeism further down uses "天"
                // instead.
                text_late.setText(String.valueOf(arrayLate.length()) + "次");
                LinearLayout layout_late_more = viewFragment.findViewById(R.id.layout_late_more);
                // Clearing first makes a reload for another month replace the rows instead of
                // adding to them.
                layout_late_more.removeAllViews();
                for (int i = 0; i < arrayLate.length(); i++) {
                    inflateItem(layout_late_more, arrayLate.getJSONObject(i));
                }

                JSONArray arrayEarly = object.getJSONArray("early");
                TextView text_early = viewFragment.findViewById(R.id.text_early);
                text_early.setText(String.valueOf(arrayEarly.length()) + "次");
                LinearLayout layout_early_more = viewFragment.findViewById(R.id.layout_early_more);
                layout_early_more.removeAllViews();
                for (int i = 0; i < arrayEarly.length(); i++) {
                    inflateItem(layout_early_more, arrayEarly.getJSONObject(i));
                }

                JSONArray arrayMissing = object.getJSONArray("missing");
                TextView text_missing = viewFragment.findViewById(R.id.text_missing);
                text_missing.setText(String.valueOf(arrayMissing.length()) + "次");
                LinearLayout layout_missing_more = viewFragment.findViewById(R.id.layout_missing_more);
                layout_missing_more.removeAllViews();
                for (int i = 0; i < arrayMissing.length(); i++) {
                    inflateItem(layout_missing_more, arrayMissing.getJSONObject(i));
                }

                JSONArray arrayAbsenteeism = object.getJSONArray("absenteeism");
                TextView text_absenteeism = viewFragment.findViewById(R.id.text_absenteeism);
                // Absenteeism entries are counted as days rather than occurrences.
                text_absenteeism.setText(String.valueOf(arrayAbsenteeism.length()) + "天");
                LinearLayout layout_absenteeism_more = viewFragment.findViewById(R.id.layout_absenteeism_more);
                layout_absenteeism_more.removeAllViews();
                for (int i = 0; i < arrayAbsenteeism.length(); i++) {
                    inflateItem(layout_absenteeism_more, arrayAbsenteeism.getJSONObject(i));
                }

            } else {
                Toast.makeText(getContext(), object.getString("err"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void inflateItem(LinearLayout layout, JSONObject object) {
        try {
            // All three keys are required. A missing one throws, and only this row is skipped; the
            // caller's loop goes on with the rest.
            String day = object.getString("day");
            String dayOfWeek = object.getString("dayOfWeek");
            String time = object.getString("time");

            StringBuilder sb = new StringBuilder();
            // A time of "00:00" is treated as "no time" and left out of the displayed text.
            // strDateTime below still carries it, for example "day 00:00".
            if (time.equals("00:00")) {
                sb.append(day).append(" ").append(dayOfWeek);
            } else {
                sb.append(day).append(" ").append(dayOfWeek).append(" ").append(time);
            }

            final String strDateTime = day + " " + time;
            // Inflating with a null parent drops the row root's XML layout params, so addView
            // gives it LinearLayout's defaults.
            View row = getLayoutInflater().inflate(R.layout.attendance_abnormal_item, null);
            TextView text_datetime = row.findViewById(R.id.text_datetime);
            text_datetime.setText(sb.toString());
            TextView text_do = row.findViewById(R.id.text_do);
            // The tag holds the same value the listener captures; the listener uses the captured
            // string, not the tag.
            text_do.setTag(strDateTime);
            text_do.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(strDateTime);
                }
            });
            layout.addView(row);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The item order in strings must match the case indexes below. Every choice opens
     * FormNewActivity with the same dateTime and differs only in templateID and title.
     */
    private void showDialog(final String strDateTime) {
        AlertDialog.Builder builder = new AlertDialog.Builder(viewFragment.getContext());
        builder.setTitle("请选择要提交的申请单：");
        String[] strings = {"补卡申请", "请假申请", "出差申请", "外出申请"};
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intentAppendClock = new Intent(getActivity(), FormNewActivity.class);
                        intentAppendClock.putExtra("templateID", "appendClock");
                        intentAppendClock.putExtra("title", "补卡申请");
                        intentAppendClock.putExtra("dateTime", strDateTime);
                        startActivity(intentAppendClock);
                        break;
                    case 1:
                        Intent intentLeave = new Intent(getActivity(), FormNewActivity.class);
                        intentLeave.putExtra("templateID", "leave");
                        intentLeave.putExtra("title", "请假申请");
                        intentLeave.putExtra("dateTime", strDateTime);
                        startActivity(intentLeave);
                        break;
                    case 2:
                        Intent intentBusinessTrip = new Intent(getActivity(), FormNewActivity.class);
                        intentBusinessTrip.putExtra("templateID", "businessTrip");
                        intentBusinessTrip.putExtra("title", "出差申请");
                        intentBusinessTrip.putExtra("dateTime", strDateTime);
                        startActivity(intentBusinessTrip);
                        break;
                    case 3:
                        Intent intentOutWork = new Intent(getActivity(), FormNewActivity.class);
                        intentOutWork.putExtra("templateID", "outWork");
                        intentOutWork.putExtra("title", "外出申请");
                        intentOutWork.putExtra("dateTime", strDateTime);
                        startActivity(intentOutWork);
                        break;
                    default:
                        break;
                }
                // The dialog is dismissed after every selection, including an index with no
                // matching case.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /*
     * 弹出日期选择器，隐藏日，只显示年月
     * */
    private void showDatePickerDialog(Activity activity, int themeResId, final TextView tv) {
        // 直接创建一个DatePickerDialog对话框实例，并将它显示出来
        String dateTime = tv.getText().toString();
        // The label must start with a 4-digit year and a separator. substring(5) takes the rest,
        // so both "03" from the first load and "3" written after a pick parse to the same month.
        int currentYear = Integer.valueOf(dateTime.substring(0, 4));
        // DatePickerDialog months are zero-based, so the label's month is reduced by one here and
        // increased by one in onDateSet.
        int currentMonth = Integer.valueOf(dateTime.substring(5)) - 1;
        Dialog dialog = new DatePickerDialog(activity, themeResId, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // 更新TextView控件的年月，并重新加载数据
                String time = String.valueOf(year) + "-" + String.valueOf(month + 1);
                tv.setText(time);
                // The content is hidden and the spinner shown again until the new response arrives
                // in getNetData.
                layout_root.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                getNetData(String.valueOf(year), String.valueOf(month + 1));
            }
        }, currentYear, currentMonth, 1);
        dialog.show();
        // The picker is located after show() by walking the dialog's view tree.
        DatePicker dPicker = findDatePicker((ViewGroup) dialog.getWindow().getDecorView());
        // The third child of the picker's nested first containers is hidden, which the method
        // comment describes as the day field. This depends on the platform's picker layout, and
        // nothing is hidden when no DatePicker is found.
        if (dPicker != null) {
            ((ViewGroup) ((ViewGroup) dPicker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
        }
    }

    /**
     * Depth-first search that returns the first DatePicker found in child order, or null when the
     * group is null or contains none.
     */
    private DatePicker findDatePicker(ViewGroup group) {
        if (group != null) {
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                View child = group.getChildAt(i);
                if (child instanceof DatePicker) {
                    return (DatePicker) child;
                } else if (child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup) child);
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }
}
