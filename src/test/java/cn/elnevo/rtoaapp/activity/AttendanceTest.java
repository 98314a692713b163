/*
 * Checks the attendance screen against a backend whose time of day is set through a system
 * property. Device.place sets the phone's location before the screen is opened. The tests cover
 * clocking in and out inside the allowed radius, refusal outside it or without a location fix, the
 * face-check gate, viewing another day, and turning a late clock-in into a leave form. Each test
 * clears the time property afterwards so later tests use the real clock.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.ServerCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubrun.Device;

public class AttendanceTest extends ServerCase {

    /** The stand-in server's time of day. */
    private static void at(String time) {
        // The backend reads this property for its time of day, and realTime clears it after every
        // test.
        System.setProperty("stub.time", time);
    }

    @After
    public void realTime() {
        System.clearProperty("stub.time");
    }

    private Device attendance(String user, double lat, double lng) {
        // The location is set before the screen opens so that the first fix is already available.
        // settle waits for the screen to finish loading.
        return signIn(user, "123456").place(lat, lng).tap("工作台").tap("员工考勤").settle();
    }

    @Test
    public void clockInAndOutInsideTheRadius() {
        at("08:50");
        Device d = attendance("zhangsan", 31.2305, 121.4738);
        String s = d.screen();
        assertTrue(s, s.contains("考勤组:工程部考勤组") && s.contains("上班时间 09:00") && s.contains("下班时间 17:30")
                && s.contains("允许打卡时间 06:00--12:00") && s.contains("允许打卡时间 12:00--"));
        // After a successful clock-in the button is gone and the time and coordinates are listed.
        s = d.tap("btn_clock").screen();
        assertTrue(s, s.contains("打卡成功！") && s.contains("我的打卡时间 08:50") && s.contains("31.2305,121.4738"));
        assertFalse(s, s.contains("btn_clock"));

        at("17:40");
        // Going back and reopening the screen at the later time reloads it, so both the morning
        // and the evening clock-ins show.
        s = d.back().tap("员工考勤").settle().tap("btn_clock").screen();
        assertTrue(s, s.contains("打卡成功！") && s.contains("我的打卡时间 08:50") && s.contains("我的打卡时间 17:40"));
    }

    @Test
    public void outsideTheRadiusOrWithoutAFixNoClockIn() {
        at("08:50");
        // The latitude is 0.0095 degrees north of the point used elsewhere, about a kilometre, and
        // the screen disables the button with an out-of-range label.
        Device d = attendance("zhangsan", 31.2400, 121.4737);
        Button b = d.view("btn_clock");
        assertFalse(b.isEnabled());
        assertEquals("未在考勤点范围", b.getText().toString());

        // no fix has come yet: the server refuses the clock-in (it used to crash on the missing address)
        d.back();
        // With location permission denied, reopening the screen makes no location request.
        // ShadowToast.reset clears older toasts so only new messages count.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        ShadowToast.reset();
        d.tap("员工考勤").settle();
        // Granting the location afterwards does not trigger a request, so the clock-in still goes
        // out without a position and the server refuses it.
        d.place(31.2305, 121.4738); // allows location again, the request was not made
        String s = d.tap("btn_clock").screen();
        assertTrue(s, s.contains("未获取到您的位置，请稍后再试！") && !s.contains("我的打卡时间"));
    }

    @Test
    public void faceCheckStopsAtTheLicenceGate() {
        at("08:50");
        Device d = attendance("lisi", 31.2305, 121.4738);
        ShadowToast.reset();
        // This user needs a face check, so tapping the button stays on this screen without a toast
        // or a recorded time.
        String s = d.tap("btn_clock").screen();
        assertEquals(AttendanceActivity.class, d.current().getClass());
        assertFalse(s, s.contains("[toast]") || s.contains("我的打卡时间"));
    }

    @Test
    public void faceRegistrationStopsAtTheLicenceGate() {
        Device d = attendance("wangwu", 31.2305, 121.4738);
        // This user has no face registered yet, so the registration part is shown in place of the
        // clock-in part.
        assertTrue(d.view("layout_register").isShown());
        assertFalse(d.view("layout_clock").isShown());
        d.tap("btn_detect");
        assertEquals(AttendanceActivity.class, d.current().getClass());
        assertTrue(d.tap("btn_submit").screen().contains("请先进行人脸采集"));
    }

    @Test
    public void anotherDaysRecords() {
        Device d = attendance("zhangsan", 31.2305, 121.4738);
        d.tap("layout_date");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 11 is the twelfth month.
        dialog.getDatePicker().updateDate(2026, 11, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String s = d.settle().screen();
        assertTrue(s, s.contains("2026-12-15") && s.contains("我的打卡时间 09:12") && s.contains("我的打卡时间 17:35")
                && s.contains("上海市黄浦区人民大道200号") && !s.contains("btn_clock"));
    }

    @Test
    public void monthsExceptionsStartAForm() {
        Device d = attendance("zhangsan", 31.2305, 121.4738);
        String s = d.start(AttendanceTotalActivity.class).screen();
        assertTrue(s, s.contains("我的考勤") && s.contains("考勤组:工程部考勤组"));
        d.tap("text_month");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Day 1 with month index 11 selects the whole of the twelfth month for the monthly
        // summary.
        dialog.getDatePicker().updateDate(2026, 11, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle().tap("layout_late");
        ViewGroup rows = d.view("layout_late_more");
        assertEquals(1, rows.getChildCount()); // December's one late clock-in
        // Clicking the handle action on the late row offers forms, and choosing the leave form
        // opens it.
        rows.getChildAt(0).findViewById(R.id.text_do).performClick();
        d.settle();
        d.tap("请假申请");
        assertEquals(FormNewActivity.class, d.current().getClass());
        assertEquals("leave", d.current().getIntent().getStringExtra("templateID"));
        assertEquals("请假申请", d.current().getIntent().getStringExtra("title"));
        // The dateTime extra carries the late clock-in's date and time to the form, which puts it
        // in its first value field.
        assertEquals("2026-12-15 09:12", d.current().getIntent().getStringExtra("dateTime"));
        assertEquals("2026-12-15 09:12", d.<EditText>view("edit_value#1").getText().toString()); // its start time
    }
}
