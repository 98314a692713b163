/*
 * Signs in, opens a tile of the approval tab, and checks that each flow row opens the screen of
 * its type with the right id, mode and ttype extras. It also checks how the list reacts to the
 * result code a detail screen returns: some results drop a row, others reload the list, and
 * pressing back changes nothing. Template tiles must instead open new-flow screens.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import cn.elnevo.rtoaapp.ServerCase;
import cn.elnevo.rtoaapp.model.Const;

import org.junit.Test;

import stubrun.Device;

public class ApprovalListTest extends ServerCase {
    private Device list(String user, String tile) {
        return signIn(user, "123456").tap("审批").tap(tile);
    }

    /** The screen reached, with its id, mode and ttype extras, "|" joined; the screen is then closed. */
    private static String opened(Device d, String row) {
        // Taps the row and reads the extras of the screen it opened, then goes back so the next
        // call starts from the list again.
        Intent i = d.tap(row).current().getIntent();
        String s = d.current().getClass().getSimpleName() + "|" + i.getStringExtra("id") + "|" + i.getStringExtra("mode")
                + "|" + i.getStringExtra("ttype");
        d.back();
        return s;
    }

    /** Closes the detail screen with a result code, handing back the row position it was given if asked. */
    private static void finishWith(Device d, int code, boolean position) {
        Intent data = new Intent();
        // Passes back the position the list gave the screen, or -1 if it gave none.
        if (position) data.putExtra("position", d.current().getIntent().getIntExtra("position", -1));
        d.current().setResult(code, data);
        d.current().finish();
        // settle lets the list handle the returned result before the rows are counted.
        d.settle();
    }

    private static int rows(Device d) {
        return ((ListView) d.view("list_flow")).getAdapter().getCount();
    }

    @Test
    public void pendingFlowsOpenTheScreenOfTheirType() {
        Device d = list("zhangsan", "待我审批");
        assertEquals(FlowListActivity.class, d.current().getClass());
        String s = d.screen();
        assertTrue(s, s.contains("\"待我审批\"") && s.contains("李四  2026-12-12 08:50  审批中") && s.contains("2026年11月工资表"));
        // Three rows before and after the three screens are opened and closed show that pressing
        // back neither reloads nor drops rows.
        assertEquals(3, rows(d));
        assertEquals("InfoApproveActivity|5|approving|info", opened(d, "关于元旦放假安排的通知"));
        assertEquals("FormApproveActivity|1|approving|form", opened(d, "请假申请"));
        assertEquals("Salary|6|approving|salary", opened(d, "2026年11月工资表"));
        assertEquals(FlowListActivity.class, d.current().getClass());
        assertEquals(3, rows(d));
    }

    @Test
    public void eachTileListsItsOwnFlowsAndReturnedOnesReopenForEditing() {
        Device d = list("zhangsan", "我发起的");
        assertEquals(2, rows(d));
        // The mode follows the tile and the screen follows ttype, so the same id space opens
        // approval screens or, for a returned flow, an editing screen.
        assertEquals("ContractApproveActivity|2|myStart|contract", opened(d, "钢筋采购合同"));
        assertEquals("ContractNewActivity|4|myStart|scheme", opened(d, "基坑支护施工方案"));
        d.back().tap("我已审批");
        assertTrue(d.screen().contains("李四  2026-12-02 10:05  已完成"));
        assertEquals("FormApproveActivity|3|approved|form", opened(d, "用印申请"));
        d.back().tap("抄送我的");
        assertEquals(1, rows(d));
        assertEquals("FormApproveActivity|3|copyTo|form", opened(d, "用印申请"));
    }

    @Test
    public void approvalResultDropsTheRowOtherResultsReload() {
        Device d = list("zhangsan", "待我审批");
        d.tap("请假申请");
        // APPROVE_OK with a position removes that one row, so three rows become two.
        finishWith(d, Const.APPROVE_OK, true);
        assertEquals(2, rows(d));
        assertFalse(d.screen().contains("请假申请"));
        d.tap("关于元旦放假安排的通知");
        // Without a position, the result reloads from the server, which still has all three flows
        // because nothing was really approved, so the dropped row returns.
        finishWith(d, Const.CONTRACT_APPROVE_OK, false);
        assertEquals(3, rows(d));
        d.tap("关于元旦放假安排的通知");
        // With a position, the same result drops that row instead, leaving two.
        finishWith(d, Const.CONTRACT_APPROVE_OK, true);
        assertEquals(2, rows(d));
        assertFalse(d.screen().contains("关于元旦放假安排的通知"));
        d.tap("请假申请").back();
        assertEquals(2, rows(d));
        d.tap("请假申请");
        // WITHDRAW_OK without a position reloads again, bringing the count back to three,
        // including the notice dropped earlier.
        finishWith(d, Const.WITHDRAW_OK, false);
        assertEquals(3, rows(d));
        assertTrue(d.screen().contains("关于元旦放假安排的通知"));
    }

    @Test
    public void templateTilesStartANewFlowOfTheirTypeAndAnEmptyListSaysSo() {
        Device d = list("lisi", "待我审批");
        // This user has no pending flows, and the empty list shows its message instead of rows.
        assertEquals(0, rows(d));
        assertTrue(d.screen().contains("没有流程"));
        Intent i = d.back().tap("请假申请").current().getIntent();
        assertEquals(FormNewActivity.class, d.current().getClass());
        assertEquals("请假申请|1", i.getStringExtra("title") + "|" + i.getStringExtra("templateID"));
        i = d.back().tap("合同审批").current().getIntent();
        assertEquals(ContractNewActivity.class, d.current().getClass());
        // The contract and scheme tiles share ContractNewActivity, and only ttype tells them
        // apart.
        assertEquals("合同审批|3|contract", i.getStringExtra("title") + "|" + i.getStringExtra("templateID") + "|" + i.getStringExtra("ttype"));
        i = d.back().tap("施工方案审批").current().getIntent();
        assertEquals(ContractNewActivity.class, d.current().getClass());
        assertEquals("施工方案审批|4|scheme", i.getStringExtra("title") + "|" + i.getStringExtra("templateID") + "|" + i.getStringExtra("ttype"));
        i = d.back().tap("新闻公告").current().getIntent();
        assertEquals(InfoNewActivity.class, d.current().getClass());
        assertEquals("新闻公告", i.getStringExtra("title"));
        // The news tile passes a title but no templateID.
        assertNull(i.getStringExtra("templateID"));
    }
}
