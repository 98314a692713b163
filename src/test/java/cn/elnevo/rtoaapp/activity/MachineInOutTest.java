/*
 * Records a machine's entry and exit on the site. For entry, a new owner is typed for a unit, the
 * form is submitted and then reopened in update mode through the editEntry helper to edit and
 * recheck it. For exit, choosing another project resets unit and owner, and once the exit is
 * recorded the machine no longer appears for that unit and owner. Dates go through pickDate, which
 * drives the latest date dialog directly.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubrun.Device;

public class MachineInOutTest extends ServerCase {
    static void pickDate(Device d, String dateView, int year, int month, int day) {
        d.tap(dateView);
        // The tap must have opened a DatePickerDialog; the latest dialog is cast to it.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based here, so 11 is shown as the twelfth month.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's result reach the screen before the caller reads it.
        d.settle();
    }

    /** The entry form in update mode, opened with the extras an entry list gives it (no screen of the app opens it so). */
    private static Device editEntry(Device d, String id) {
        Activity a = d.current();
        // The extras name project 1 and the entry id, with mode update.
        a.startActivity(new Intent(a, MachineInDa.class).putExtra("projectID", "1").putExtra("project", "城北安置房项目")
                .putExtra("mode", "update").putExtra("id", id));
        return d.settle();
    }

    @Test
    public void machineEntersWithANewOwnerAndIsEdited() {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("机械进场").tap("城北安置房项目");
        // An empty form is refused.
        assertTrue(d.tap("提交").screen().contains("[toast] 请将内容填写完整！"));
        d.tap("text_unit").tap("示例机械租赁有限公司").tap("确定").tap("text_leader_name").tap("孙立军").tap("确定");
        d.tap("text_unit").type("edit_text", "新租赁公司").tap("确定"); // another unit: its owner is chosen anew
        // Changing the unit clears the owner back to the prompt.
        assertEquals("请选择 > ", d.<TextView>view("text_leader_name").getText().toString());
        d.tap("text_unit").tap("示例机械租赁有限公司").tap("确定");
        // Typing a name and phone adds a new owner to the unit.
        d.tap("text_leader_name").type("edit_leader_name", "李国强").type("edit_leader_phone", "13700000003").tap("确定");
        d.type("edit_machine_name", "压路机").type("edit_machine_model", "XS263").type("edit_machine_number", "YL-01");
        pickDate(d, "text_in_date", 2026, 11, 16);
        String s = d.tap("提交").screen();
        // After submitting, the app returns to project selection.
        assertTrue(s, s.contains("ProjectSelectActivity") && s.contains("[toast] 提交成功。"));

        // The entry just added has id 3 here; update mode shows the form title, the typed owner,
        // the model and the picked day with its month moved up by one.
        s = editEntry(d, "3").screen();
        assertTrue(s, s.contains("修改 机械进场") && s.contains("\"李国强\"") && s.contains("\"XS263\"") && s.contains("\"2026-12-16\""));
        d.tap("text_leader_name").tap("孙立军").tap("确定").type("edit_machine_model", "XS263J").tap("提交");
        // Reopening shows the edit was stored, with the machine name left as entered.
        s = editEntry(d, "3").screen();
        assertTrue(s, s.contains("\"孙立军\"") && s.contains("\"XS263J\"") && s.contains("\"压路机\""));
    }

    @Test
    public void machineExitIsRecordedAndTheMachineLeavesTheSite() {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("机械退场").tap("城北安置房项目");
        // Compared by simple name.
        assertEquals("MachineOutActivity", d.current().getClass().getSimpleName());
        d.tap("text_project").tap("城北安置房项目").tap("text_unit").tap("示例机械租赁有限公司").tap("text_group").tap("孙立军");
        d.tap("text_project").tap("滨江大道改造工程"); // another project: its unit and owner are chosen anew
        assertEquals("请选择 > ", d.<TextView>view("text_group").getText().toString());
        d.tap("text_project").tap("城北安置房项目").tap("text_unit").tap("示例机械租赁有限公司").tap("text_group").tap("孙立军");
        // Machines are listed by name, model and number.
        d.tap("挖掘机   PC200   WJ-01");
        // Without an exit date the form is refused.
        assertTrue(d.tap("提交").screen().contains("[toast] 请将内容填写完整！"));
        pickDate(d, "text_out_date", 2026, 11, 17);
        String s = d.tap("提交").screen();
        assertTrue(s, s.contains("ProjectSelectActivity") && s.contains("[toast] 提交成功。"));

        d.back().tap("机械退场").tap("城北安置房项目");
        d.tap("text_project").tap("城北安置房项目").tap("text_unit").tap("示例机械租赁有限公司").tap("text_group").tap("孙立军");
        // After its exit the machine is no longer offered for that unit and owner.
        assertEquals(0, d.<LinearLayout>view("layout_machine").getChildCount());
    }
}
