/*
 * Follows one salary sheet as zhangsan, wangwu and lisi act on it in turn, each on a Device passed
 * from the previous step; every action must end with the same success toast.
 */
package cn.elnevo.rtoaapp.activity;

import static cn.elnevo.rtoaapp.activity.FormFlowTest.as;
import static cn.elnevo.rtoaapp.activity.FormFlowTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;

import stubrun.Device;

/** The salary sheet of data.json: approved to the next step chosen, returned, started again by its author, withdrawn. */
public class SalaryTest extends ServerCase {
    @Test
    public void theSheetMovesToTheChosenApproverAndBack() {
        Device d = as(null, "zhangsan").tap("待我审批").tap("2026年11月工资表");
        String s = d.screen();
        // The detail screen must be Salary and show the month, the attached pdf and the author's
        // submission.
        assertTrue(s, d.current() instanceof Salary && s.contains("2026-11") && s.contains("2026年11月工资表.pdf") && s.contains("李四 提交"));
        d.tap("btn_yes");
        assertEquals("操作成功。", toast());
        d = as(d, "wangwu").tap("待我审批").tap("2026年11月工资表");
        // wangwu sees zhangsan's approval in the history, so the sheet reached the chosen
        // approver.
        assertTrue(d.screen().contains("张三 同意"));
        d.tap("btn_return");
        assertEquals("操作成功。", toast());
        d = as(d, "lisi").tap("我发起的").tap("2026年11月工资表");
        d.tap("btn_submit"); // started again, to the first step's approver
        assertEquals("操作成功。", toast());
        d.tap("2026年11月工资表").tap("btn_withdraw");
        assertEquals("操作成功。", toast());
        d.tap("2026年11月工资表");
        // Once withdrawn, the sheet offers its author the submit button again.
        assertTrue(d.screen().contains("btn_submit"));
    }
}
