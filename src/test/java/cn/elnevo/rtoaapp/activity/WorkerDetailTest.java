/*
 * Signs in, opens the worker statistics tile, limits it to a start and an end date through the
 * date picker dialogs, then opens one project and checks the screen text for its unit, its team
 * rows and the work-day count of each worker.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubrun.Device;

public class WorkerDetailTest extends ServerCase {
    /**
     * Months are passed 1-based, but updateDate takes a 0-based month, so 12 arrives as 11.
     */
    private static void pick(Device d, String dateView, int y, int m, int day) {
        d.tap(dateView);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(y, m - 1, day);
        d.tap("OK");
    }

    @Test
    public void workersByUnitAndTeamBetweenTwoDates() {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("人机统计");
        pick(d, "text_start_date", 2026, 12, 1);
        pick(d, "text_end_date", 2026, 12, 5);
        String s = d.tap("城北安置房项目").screen();
        assertTrue(s, s.contains("示例劳务分包有限公司") && s.contains("陈大海  木工班  13900000001") && s.contains("刘建国  钢筋班  13900000003"));
        // work days: 陈大海 on the 3rd, 周小平 on the 1st and 4th
        assertTrue(s, s.matches("(?s).*\"510129197504151110\".*\"1\".*\"510129198009232225\".*\"2\".*"));
        assertTrue(s, s.contains("冯小军") && s.contains("2026-12-08"));
    }
}
