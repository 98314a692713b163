/*
 * Takes a project's stocktake list through validation, adding, editing, totals and deleting, and
 * checks the expected quantity and the deviation the form works out as the material, the date or
 * the actual quantity changes.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubrun.Device;

public class MaterialsCheckTest extends ServerCase {
    private static String text(Device d, String id) {
        return d.<TextView>view(id).getText().toString();
    }

    @Test
    public void stocktakeAddedEditedWithFreshExpectedQuantityAndDeleted() {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("材料盘点").tap("城北安置房项目");
        assertFalse(d.scroll("list_view").hold("list_view", 1).screen().contains("修改")); // the footer
        d.menu("添加材料盘点");
        assertTrue(d.tap("提交").screen().contains("[toast] 请将内容填写完整！"));
        d.tap("text_material").tap("钢筋").type("edit_actual", "37");
        // The deviation is actual minus expected: 37 − 34.5 = 2.5.
        assertEquals("34.5", text(d, "edit_calculation"));
        assertEquals("2.5", text(d, "text_deviation"));
        String s = d.tap("提交").screen();
        assertTrue(s, s.contains("材料盘点记录") && s.contains("\"37\"") && s.contains("\"2.5\""));

        // editing: a new material or date brings its expected quantity and deviation
        d.hold("list_view", 0).tap("修改").tap("text_material").tap("水泥");
        assertEquals("82", text(d, "edit_calculation"));
        // Changing the material keeps the 37 already typed, so the deviation becomes 37 − 82 =
        // -45.0.
        assertEquals("-45.0", text(d, "text_deviation"));
        d.tap("layout_date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so 11 is December and the saved date reads
        // 2026-12-05.
        picker.updateDate(2026, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle().type("edit_actual", "61");
        assertEquals("60", text(d, "edit_calculation"));
        // The new date brings an expected 60, and 61 − 60 = 1.0.
        assertEquals("1.0", text(d, "text_deviation"));
        s = d.tap("提交").screen();
        // The edit replaced the record rather than adding one, so 37 is gone.
        assertTrue(s, s.contains("\"2026-12-05\"") && s.contains("\"61\"") && !s.contains("\"37\""));

        d.menu("查看盘点统计");
        // The totals give each material with its unit on its own line, joined by newline
        // characters.
        assertEquals("钢筋：0 吨\n水泥：0.5 吨\n商品混凝土：0 立方米", text(d, "text_total"));
        s = d.back().hold("list_view", 1).tap("删除").screen(); // the edited one, now older than the first
        assertTrue(s, s.contains("[toast] 删除成功。") && s.contains("-0.5") && !s.contains("\"61\""));
    }
}
