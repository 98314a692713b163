/*
 * Tests a project's worker entry and exit lists through the Device driver: paging by scrolling,
 * the long-press menu that only an account with write rights gets, adding, editing and deleting an
 * entry, and adding exits for a team and then changing their date.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.widget.TextView;

import cn.elnevo.rtoaapp.ServerCase;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubrun.Device;

public class WorkerInOutTest extends ServerCase {
    /**
     * The password is the same for every call, so only the account and the workbench tile differ
     * between tests.
     */
    private Device open(String user, String tile) {
        return signIn(user, "123456").tap("工作台").tap(tile).tap("城北安置房项目");
    }

    @Test
    public void entriesPageByPageWithTheWriteMenu() throws Exception {
        Device d = open("zhangsan", "民工进场");
        String s = d.screen();
        assertTrue(s, s.contains("何金宝") && !s.contains("陈大海"));
        // The first page holds only part of the entries; two scrolls to the list end load the
        // later pages until the footer row says there is no more data.
        s = d.scroll("list_view").screen() + d.scroll("list_view").screen();
        assertTrue(s, s.contains("陈大海") && s.contains("没有更多的数据"));
        // a long press on the footer offers nothing to change
        assertFalse(d.hold("list_view", 13).screen().contains("修改"));
        // Row 12 is the last entry, just above the footer at 13, and its menu offers deletion.
        assertTrue(d.hold("list_view", 12).screen().contains("删除"));
    }

    @Test
    public void readRightGivesNoMenus() throws Exception {
        Device d = open("lisi", "民工进场");
        assertTrue(d.screen().contains("何金宝"));
        assertFalse(d.hold("list_view", 0).screen().contains("修改"));
        // The add item must be absent: menu throws IllegalArgumentException when no item has that
        // title, and getting to the next line fails the test.
        try {
            d.menu("添加民工进场");
            throw new AssertionError("add offered");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void addEditDeleteAnEntry() throws Exception {
        Device d = open("zhangsan", "民工进场").menu("添加民工进场");
        assertEquals("示例劳务分包有限公司", d.<TextView>view("text_unit").getText().toString());
        d.tap("text_group").tap("陈大海  木工班").tap("确定");
        d.tap("text_unit").type("edit_text", "新劳务公司").tap("确定"); // another unit: its group is chosen anew
        assertEquals("请选择 > ", d.<TextView>view("text_group").getText().toString());
        d.tap("text_unit").tap("示例劳务分包有限公司").tap("确定").tap("text_group").tap("陈大海  木工班").tap("确定");
        d.type("edit_name", "孙大伟").type("edit_phone", "13900000020").type("edit_work_type", "瓦工").type("edit_wage", "280");
        d.type("edit_id_number", "320102199105081236").tap("text_in_date").tap("OK");
        // An ID number is refused with an error before anything is saved; the same number with a
        // different last digit then saves and returns to the list with the new worker in its first
        // row.
        assertTrue(d.tap("button_submit").screen().contains("身份证号码有误。"));
        String s = d.type("edit_id_number", "320102199105081235").tap("button_submit").screen();
        assertTrue(s, s.contains("提交成功。") && s.startsWith("== WorkerInOut"));
        assertEquals("孙大伟", d.<TextView>view("text_name").getText().toString());

        // Editing reopens the form with the saved values, so reading the ID number back shows the
        // entry was stored as typed.
        d.hold("list_view", 0).tap("修改");
        assertEquals("320102199105081235", d.<TextView>view("edit_id_number").getText().toString());
        s = d.type("edit_wage", "300").tap("button_submit").screen();
        assertTrue(s, s.contains("孙大伟") && s.contains("\"300\""));

        s = d.hold("list_view", 0).tap("删除").screen();
        assertTrue(s, s.contains("删除成功。") && !s.contains("孙大伟"));
    }

    @Test
    public void exitsOfATeamAndAChangedDate() throws Exception {
        Device d = open("zhangsan", "民工退场");
        String s = d.screen();
        assertTrue(s, s.indexOf("何金宝") < s.indexOf("冯小军") && s.contains("2026-12-08") && !s.contains("陈大海"));
        d.menu("添加民工退场").tap("text_group");
        assertTrue(d.screen(), d.screen().contains("\"陈大海  木工班\""));
        // Picking the team lists its workers and two of them are selected; OK on the date picker
        // keeps its preset date, which is why the list is then checked for today.
        d.tap("陈大海  木工班").tap("王建军").tap("吴春生").tap("text_out_date").tap("OK");
        s = d.tap("button_submit").screen();
        assertTrue(s, s.contains("提交成功。") && s.contains("王建军") && s.contains("吴春生") && s.contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

        d.hold("list_view", 0).tap("修改");
        String name = d.<TextView>view("text_name").getText().toString();
        d.tap("text_out_date");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 11, 16);
        s = d.tap("OK").tap("button_submit").screen();
        assertTrue(s, s.contains(name) && s.contains("2026-12-16"));
    }
}
