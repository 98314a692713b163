/*
 * Tests a project's worker hours screens: the paged list and its long-press menu, a saved entry
 * opened in show mode, adding, editing and deleting an hours entry, and the totals screen with its
 * group, name and date filters.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.TextView;

import cn.elnevo.rtoaapp.ServerCase;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubrun.Device;

public class WorkerTimeTest extends ServerCase {
    private Device open() {
        return signIn("zhangsan", "123456").tap("工作台").tap("民工工时").tap("城北安置房项目");
    }

    /**
     * Returns the device so a search tap can chain on; the month is shifted by one because
     * updateDate counts months from 0.
     */
    private static Device pick(Device d, String dateView, int y, int m, int day) {
        d.tap(dateView);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(y, m - 1, day);
        return d.tap("OK");
    }

    @Test
    public void hoursPageByPageAddEditDelete() throws Exception {
        Device d = open();
        String s = d.screen();
        // The first page lacks the oldest day; one scroll to the end brings it in.
        assertTrue(s, s.contains("2026-12-12") && s.contains("8小时") && !s.contains("2026-12-01"));
        s = d.scroll("list_view").screen();
        assertTrue(s, s.contains("2026-12-01") && s.contains("8小时30分"));
        d.scroll("list_view");
        // After the second scroll row 12 is the footer with no edit item, and row 11, the last
        // entry, is past its time limit, so tapping edit shows the refusal message.
        assertFalse(d.hold("list_view", 12).screen().contains("修改"));
        assertTrue(d.hold("list_view", 11).tap("修改").screen().contains("已超过有效时间，不能再操作！"));

        // a saved entry opened to be viewed shows its group, date and worker rows
        Activity a = d.current();
        // The show-mode activity is started straight from the current one; settle lets Device take
        // the started activity onto its stack, and back returns to the list.
        a.startActivity(new Intent(a, WorkerTimeDa.class).putExtra("projectID", "1").putExtra("mode", "show").putExtra("id", "1"));
        s = d.settle().screen();
        assertTrue(s, s.contains("\"木工班\"") && s.contains("\"2026-12-01\"") && s.contains("\"模板安装\""));
        d.back();

        d.menu("新增工时").tap("text_group_value").tap("木工班");
        // Submitting with no hours is refused; 7 hours and 45 minutes then save as one row dated
        // today.
        assertTrue(d.tap("button_submit").screen().contains("请填写工时！"));
        d.type("edit_hour", "7").type("edit_minute", "45").type("edit_doWhat", "支模");
        s = d.tap("button_submit").screen();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(s, s.contains("提交成功。") && s.contains(today) && s.contains("7小时45分"));
        assertEquals("陈大海", d.<TextView>view("text_name").getText().toString());

        d.hold("list_view", 0).tap("修改");
        assertEquals("支模", d.<TextView>view("edit_doWhat").getText().toString());
        // Only the hour changes, so the minutes kept from the saved entry give 9 hours 45.
        s = d.type("edit_hour", "9").tap("button_submit").screen();
        assertTrue(s, s.contains("9小时45分"));

        s = d.hold("list_view", 0).tap("删除").screen();
        assertTrue(s, s.contains("删除成功。") && !s.contains("9小时45分"));
    }

    @Test
    public void totalsWithTheirFilters() throws Exception {
        Device d = open().menu("工时统计");
        assertEquals("城北安置房项目", d.<TextView>view("text_project_value").getText().toString());
        // The unfiltered total is 99 hours; the group filter, a name filter and a date range each
        // narrow it, and after layout_day only a start date is set before searching.
        assertEquals("99小时", d.<TextView>view("text_total").getText().toString());
        d.tap("text_group_value").tap("钢筋班").tap("button_search");
        assertEquals("33小时", d.<TextView>view("text_total").getText().toString());
        d.tap("text_group_value").tap("全部").type("edit_name", "陈").tap("button_search");
        assertEquals("33小时", d.<TextView>view("text_total").getText().toString());
        // The name is cleared and the group was set back to all, so the date range is the only
        // filter in the next search.
        d.type("edit_name", "");
        pick(d, "layout_start_date", 2026, 12, 1);
        pick(d, "layout_end_date", 2026, 12, 5).tap("button_search");
        assertEquals("41小时30分", d.<TextView>view("text_total").getText().toString());
        d.tap("layout_day");
        pick(d, "layout_start_date", 2026, 12, 2).tap("button_search");
        assertEquals("8小时", d.<TextView>view("text_total").getText().toString());
    }
}
