/*
 * Runs one contract from lisi's new form through withdrawal and resubmission to wangwu's final
 * approval, switching users with the shared as helper from FormFlowTest. Approvers are picked on
 * the department screen, whose check state must survive a redraw of its list. Attachments are
 * picked twice and one row deleted to exercise the attachment list.
 */
package cn.elnevo.rtoaapp.activity;

import static cn.elnevo.rtoaapp.activity.FormFlowTest.as;
import static cn.elnevo.rtoaapp.activity.FormFlowTest.file;
import static cn.elnevo.rtoaapp.activity.FormFlowTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;

import java.io.File;

import stubrun.Device;

/** Contract-type flows: started with a project, a category and an approver picked by department, withdrawn, resubmitted, approved. */
public class ContractFlowTest extends ServerCase {
    @Test
    public void aContractIsSubmittedWithdrawnResubmittedAndApproved() throws Exception {
        Device d = as(null, "lisi").tap("合同审批");
        assertEquals(ContractNewActivity.class, d.current().getClass());
        d.tap("text_value").tap("城北安置房项目"); // 项目名称: the project list
        d.tap("text_value#2").tap("采购类"); // 分管类别
        d.tap("btn_add_next"); // further approvers by department
        assertEquals(NextApprover.class, d.current().getClass());
        String s = d.screen();
        // The picker groups people by department and leaves out the signed-in author.
        assertTrue(s, s.contains("总经理室") && s.contains("工程部") && !s.contains("李四"));
        d.tap("item_checkbox#2"); // 张三 of 工程部
        ListView list = d.view("list_view");
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged(); // its rows drawn again, as after a scroll
        assertTrue(d.settle().<CheckBox>view("item_checkbox#2").isChecked());
        // The first tap confirms the approvers and returns to the form; the second submits the
        // form, refused while the contract name is empty.
        d.tap("button_submit");
        d.tap("button_submit");
        assertEquals("合同名称不能为空。", toast());
        File plan = file("plan.pdf", "%PDF plan");
        d.tap("ib_add_photo").tap("btn_file").pick(plan).tap("ib_add_photo").tap("btn_file").pick(plan).tap("btn_delete"); // picked twice, one row deleted
        // The second value field holds the contract name and the third the amount.
        d.type("edit_value#2", "钢管租赁合同").type("edit_value#3", "120000").tap("button_submit");
        assertEquals("提交成功。", toast());

        d.tap("我发起的").tap("钢管租赁合同");
        s = d.screen();
        // Opened by its author, the contract shows the picked category and project and offers
        // withdrawal.
        assertTrue(s, d.current() instanceof ContractApproveActivity && s.contains("采购类") && s.contains("城北安置房项目") && s.contains("btn_withdraw"));
        d.tap("btn_withdraw").tap("是");
        assertEquals("撤回成功。", toast());
        d.tap("钢管租赁合同");
        // A withdrawn contract reopens in the new form for editing.
        assertEquals(ContractNewActivity.class, d.current().getClass());
        // The amount is raised and another approver picked before resubmitting.
        d.type("edit_value#3", "150000").tap("王五").tap("button_submit");
        assertEquals("提交成功。", toast());

        d = as(d, "wangwu").tap("待我审批").tap("钢管租赁合同");
        s = d.screen();
        // The approver sees the raised amount, so the resubmission replaced the first values.
        assertTrue(s, s.contains("150000") && s.contains("采购类"));
        d.tap("ib_add_photo").tap("btn_file").pick(plan).tap("ib_add_photo").tap("btn_file").pick(plan).tap("btn_delete");
        d.type("item_my_opinion", "同意").tap("btn_submit").tap("是"); // the last approver
        assertEquals("提交成功。", toast());
        d = as(d, "lisi").tap("我发起的");
        // Once the last approver agrees, the author's list shows the flow finished.
        assertTrue(d.screen().contains("已完成"));
    }
}
