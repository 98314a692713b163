/*
 * Opens the attendance of one team at a given device location and checks the day's list. Within
 * range it offers face registration and clock-in, out of range it offers no punch, and a past date
 * shows that day's workers.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubrun.Device;

public class WorkerAttendanceTest extends ServerCase {
    private Device open(double lat, double lng) {
        // The location is set before the attendance screen is opened.
        Device d = signIn("zhangsan", "123456").place(lat, lng).tap("工作台").tap("民工考勤").tap("城北安置房项目");
        assertTrue(d.screen(), d.screen().contains("班组长：陈大海  在场6人"));
        return d.tap("木工班");
    }

    @Test
    public void aTeamsWorkersForTheDayUpToTheFaceGate() {
        Device d = open(31.2460, 121.4615);
        String s = d.screen();
        assertTrue(s, s.contains("陈大海") && s.contains("注册人脸") && s.contains("打卡") && s.contains("连续刷脸打卡") && !s.contains("冯小军"));
        s = d.tap("text_location").screen();
        // The location page names the attendance address and the range value 300.
        assertTrue(s, s.contains("考勤地址：城北安置房项目部") && s.contains("\"300\""));
        d.back();

        // face registration and clock-in stop at the face SDK's licence
        d.tap("注册人脸").tap("btn_detect");
        assertEquals("FaceRegister", d.current().getClass().getSimpleName());
        assertTrue(d.tap("btn_submit").screen().contains("请先进行人脸采集"));
        d.back().tap("打卡");
        assertTrue(d.tap("btn_capture").screen().contains("人脸识别初始化失败，无法采集！"));
        d.back();

        d.tap("layout_date");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 11, 1);
        // Month 11 is December in DatePickerDialog, so the list shows 2026-12-01; on that past day
        // the face buttons are gone, and 冯小军, who is not on today's list, appears.
        s = d.tap("OK").screen();
        assertTrue(s, s.contains("2026-12-01") && s.contains("冯小军") && !s.contains("注册人脸") && !s.contains("连续刷脸打卡"));
    }

    @Test
    public void outOfRangeOffersNoPunch() {
        String s = open(31.30, 121.50).screen();
        // Out of range a warning replaces the punch button, while the workers are still listed.
        assertTrue(s, s.contains("当前位置没在考勤地址范围内！") && s.contains("周小平") && !s.contains("打卡"));
    }
}
