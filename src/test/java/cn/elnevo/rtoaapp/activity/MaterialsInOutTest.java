/*
 * Covers paging in the material receipt list; adding, editing, deleting and totalling in the issue
 * list; and then one material's stock total. Rows are counted without the footer, and the later
 * steps act on the issue created earlier.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;

import stubrun.Device;

public class MaterialsInOutTest extends ServerCase {
    private static int rows(Device d) {
        return d.<ListView>view("list_view").getCount() - 1; // less the footer
    }

    @Test
    public void receiptsPageByPageIssueAddedEditedDeletedAndTotals() {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("材料入库").tap("城北安置房项目");
        assertEquals(10, rows(d));
        // The second page brings 11 rows, so row 11 is the footer.
        assertEquals(11, rows(d.scroll("list_view")));
        assertFalse(d.scroll("list_view").hold("list_view", 11).screen().contains("修改")); // the footer
        // Going back twice returns to the tiles, where the issue screen is opened for the same
        // project.
        d.back().back().tap("材料出库").tap("城北安置房项目").menu("添加材料出库");
        assertTrue(d.tap("提交").screen().contains("[toast] 请将内容填写完整！"));
        d.tap("text_material").tap("钢筋").type("edit_quantity", "2.5").type("edit_recipient", "周小平").tap("提交");
        String s = d.screen();
        assertTrue(s, s.contains("材料出库记录") && s.contains("\"2.5\"") && s.contains("\"周小平\"") && s.contains("[toast] 提交成功。"));
        // The new issue sits in row 0, and its edited quantity of 4 must show on the list.
        d.hold("list_view", 0).tap("修改").type("edit_quantity", "4").tap("提交");
        assertTrue(d.screen().contains("\"4\""));
        d.menu("查看出库统计");
        assertEquals("钢筋：7 吨\n水泥：8 吨\n商品混凝土：0 立方米", d.<android.widget.TextView>view("text_total").getText().toString());
        d.back().hold("list_view", 1).tap("删除");
        // The older issue in row 1 can no longer be changed, so the delete is refused with a
        // toast.
        assertTrue(d.screen().contains("[toast] 已超过有效时间，不能再操作！"));
        d.hold("list_view", 0).tap("删除");
        s = d.screen();
        // Deleting the new issue leaves 2 rows.
        assertTrue(s, s.contains("[toast] 删除成功。") && !s.contains("周小平") && rows(d) == 2);
        d.back().back().tap("材料库存").tap("城北安置房项目").tap("text_material_value").tap("钢筋").tap("查询");
        assertEquals("34.5 吨", d.<android.widget.TextView>view("text_total").getText().toString());
        // The stock query hides the date row.
        assertFalse(d.view("layout_date_row").isShown());
    }
}
