// Stand-in for Android-PickerView's TimePickerView: a dialog with Android's DatePicker / TimePicker, as the type flags ask.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

/**
 * Any of type[0..2] shows a full year, month and day picker, whereas Android-PickerView shows only
 * the flagged wheels.
 */
public class TimePickerView {
    private final TimePickerBuilder options;

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
    }

    public void show(final View v) {
        final boolean[] type = options.type;
        final Calendar date = options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance();
        LinearLayout layout = new LinearLayout(options.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = type[0] || type[1] || type[2] ? new DatePicker(options.context) : null;
        if (datePicker != null) {
            if (options.startDate != null) datePicker.setMinDate(options.startDate.getTimeInMillis());
            if (options.endDate != null) datePicker.setMaxDate(options.endDate.getTimeInMillis());
            datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            layout.addView(datePicker);
        }
        final TimePicker timePicker = type[3] || type[4] ? new TimePicker(options.context) : null;
        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            timePicker.setHour(date.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(date.get(Calendar.MINUTE));
            layout.addView(timePicker);
        }
        new AlertDialog.Builder(options.context)
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (datePicker != null) date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        if (timePicker != null) date.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                        date.set(Calendar.MINUTE, type[4] && timePicker != null ? timePicker.getMinute() : 0);
                        // With type[5] set, the seconds stay as in the starting date because no
                        // seconds control exists here, whereas Android-PickerView shows a seconds
                        // wheel for that flag.
                        if (!type[5]) date.set(Calendar.SECOND, 0);
                        options.listener.onTimeSelect(date.getTime(), v);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
