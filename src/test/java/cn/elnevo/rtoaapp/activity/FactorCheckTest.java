/*
 * Checks a project's daily machine check: adding it for today, editing which machines were on
 * site, viewing it read-only and deleting it, each step read back from company 1's machineChecks
 * on the test server. Rows of the machine list are reached by position through the box helper, so
 * the tests depend on the order the list is drawn in.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;

import cn.elnevo.rtoaapp.ServerCase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubrun.Device;

public class FactorCheckTest extends ServerCase {
    private static CheckBox box(Device d, int row) {
        // getChildAt returns null past the last row, which would fail here with a
        // NullPointerException.
        return d.<ViewGroup>view("layout_list").getChildAt(row).findViewById(cn.elnevo.rtoaapp.R.id.check_is_in);
    }

    private JSONArray checks() throws Exception {
        return server.company("1").getJSONArray("machineChecks");
    }

    @Test
    public void addEditViewAndDeleteADaysMachineCheck() throws Exception {
        // Formatted as the screen and the server show it, so it can be matched against both.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("添加核查").tap("滨江大道改造工程");
        d.tap("button_submit");
        // A project with no machines that day cannot be submitted.
        assertEquals("当天没有机械！", ShadowToast.getTextOfLatestToast());
        d.back().back().tap("添加核查").tap("城北安置房项目");
        String s = d.screen();
        assertTrue(s, s.contains("添加机械核查") && s.contains("挖掘机") && s.contains("汽车吊") && s.contains("\"张三\"") && s.contains(today));
        d.tap("text_unit_value").tap("示例机械租赁有限公司").tap("text_group_value").tap("孙立军");
        s = d.screen();
        // Choosing a unit and a group narrows the list to that group's machines.
        assertTrue(s, s.contains("挖掘机") && !s.contains("汽车吊"));
        d.tap("check_is_in").tap("button_submit");
        assertEquals("提交成功。", ShadowToast.getTextOfLatestToast());
        // Items are keyed by machine id, and only the ticked machine is stored.
        assertEquals("{\"1\":true}", checks().getJSONObject(0).getJSONObject("items").toString());
        assertEquals(today, checks().getJSONObject(0).getString("checkDate"));

        d.back().tap("修改核查").tap("城北安置房项目");
        // Editing reopens the stored check state row by row.
        assertTrue(box(d, 0).isChecked());
        assertFalse(box(d, 1).isChecked());
        box(d, 1).performClick();
        d.tap("button_submit");
        assertEquals("{\"1\":true,\"2\":true}", checks().getJSONObject(0).getJSONObject("items").toString());

        d.back().tap("机械核查").tap("城北安置房项目");
        s = d.screen();
        assertTrue(s, s.contains("查看机械核查") && s.contains("\"张三\"") && !s.contains("button_submit"));
        // In view mode the boxes keep their state but cannot be changed.
        assertTrue(box(d, 0).isChecked() && box(d, 1).isChecked() && !box(d, 1).isEnabled());

        d.back().back().tap("修改核查").tap("城北安置房项目").tap("button_del").tap("是，删除");
        assertEquals("删除成功。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, checks().length());
    }
}
