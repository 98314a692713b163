/*
 * Drives the machine-shift screens of one project against the stub backend: paging the list,
 * opening a saved shift read-only by intent, adding, editing and deleting a shift, and filtering
 * the hours total. The steps must run in this order, because each uses what the last one left
 * behind: the shift added is the one that is edited, then totalled by its owner, then deleted.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;

import stubrun.Device;

public class MachineTimeTest extends ServerCase {
    /**
     * Taps search so the filters set so far are applied, then reads the total label, so callers
     * set every filter before calling.
     */
    private static String total(Device d) {
        return d.tap("button_search").<TextView>view("text_total").getText().toString();
    }

    @Test
    public void shiftsPageByPageAddedEditedDeletedAndTotalled() {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("机械台班").tap("城北安置房项目");
        // The first page holds 10 shifts, and one is taken off the list count for the footer row.
        assertEquals(10, d.<ListView>view("list_view").getCount() - 1);
        // Scrolling loads the next page: 11 shifts fill rows 0 to 10, so row 11 is the footer and
        // long-pressing it offers no edit menu.
        assertEquals(11, d.scroll("list_view").<ListView>view("list_view").getCount() - 1);
        assertFalse(d.scroll("list_view").hold("list_view", 11).screen().contains("修改")); // the footer

        // a saved shift opened to be viewed shows its owner, date and machine rows
        Activity a = d.current();
        // The intent opens shift id 1 in show mode straight away, so this check does not depend on
        // where that shift sits in the list.
        a.startActivity(new Intent(a, MachineTimeDa.class).putExtra("projectID", "1").putExtra("mode", "show").putExtra("id", "1"));
        String s = d.settle().screen();
        assertTrue(s, s.contains("查看机械台班") && s.contains("\"孙立军\"") && s.contains("\"2026-12-01\"") && s.contains("\"土方开挖\""));
        d.back();

        d.menu("add_machine_time");
        assertTrue(d.tap("提交").screen().contains("[toast] 请选择机主！"));
        // A time of 8 hours and 30 minutes must come back on the list row as 8.5 hours.
        d.tap("text_group_value").tap("钱文斌").type("edit_hour", "8").type("edit_minute", "30").type("edit_doWhat", "吊装钢筋");
        s = d.tap("提交").screen();
        assertTrue(s, s.contains("[toast] 提交成功。") && s.contains("\"钱文斌：汽车吊\"") && s.contains("\"8.5小时\""));
        d.hold("list_view", 0).tap("修改");
        assertTrue(d.screen().contains("\"吊装钢筋\""));
        // Only the hour is typed again; the 30 minutes are kept, which gives 9.5.
        assertTrue(d.type("edit_hour", "9").tap("提交").screen().contains("\"9.5小时\""));

        d.menu("show_total");
        assertEquals("97.5小时", d.<TextView>view("text_total").getText().toString());
        d.tap("text_group_value").tap("钱文斌");
        assertEquals("9.5小时", total(d));
        // The owner is chosen before the machine, since picking another owner resets the machine
        // to all, as checked below.
        d.tap("text_group_value").tap("孙立军").tap("text_machine_value").tap("挖掘机 WJ-01");
        MachineInOutTest.pickDate(d, "layout_start_date", 2026, 11, 5);
        MachineInOutTest.pickDate(d, "layout_end_date", 2026, 11, 7);
        assertEquals("24小时", total(d));
        d.tap("text_group_value").tap("钱文斌"); // another owner: the machine goes back to all
        assertEquals("全部", d.<TextView>view("text_machine_value").getText().toString());

        // The new shift is row 0, so deleting it leaves no row naming its owner.
        s = d.back().hold("list_view", 0).tap("删除").screen();
        assertTrue(s, s.contains("[toast] 删除成功。") && !s.contains("钱文斌"));
    }
}
