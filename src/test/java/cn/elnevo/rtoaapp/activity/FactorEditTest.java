/*
 * Searches a project's workers and machines, edits a worker's phone, renames a machine, is refused
 * deleting a unit in use and deletes a machine, checked against company 1's data on the test
 * server. The search helper opens the edit tile, the project and a type tab, then types the key.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.elnevo.rtoaapp.ServerCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubrun.Device;

public class FactorEditTest extends ServerCase {
    private static Device search(Device d, String type, String key) {
        return d.tap("人机修改").tap("城北安置房项目").tap(type).type("search_view", key);
    }

    @Test
    public void searchAProjectsWorkerAndMachineThenEditOneAndDeleteOne() throws Exception {
        Device d = search(signIn("zhangsan", "123456").tap("工作台"), "工人", "陈大");
        String s = d.screen();
        // The typed key filters the list by name, hiding other workers.
        assertTrue(s, s.contains("\"陈大海\"") && !s.contains("周小平"));
        d.tap("陈大海");
        assertEquals(FactorEditActivity.class, d.current().getClass());
        assertTrue(d.screen().contains("510129197504151110"));
        d.type("edit_worker_phone", "13911112222").tap("button_submit");
        assertEquals("提交成功。", ShadowToast.getTextOfLatestToast());
        // The edited worker is the first in the stored list.
        JSONObject w = server.company("1").getJSONArray("workers").getJSONObject(0);
        assertEquals("陈大海 13911112222", w.getString("name") + " " + w.getString("phone"));

        d.back();
        search(d, "分包单位", "机械").tap("示例机械租赁有限公司").tap("button_del").tap("是，删除");
        // A unit still used by other records cannot be deleted.
        assertEquals("该记录正在使用，不能删除！", ShadowToast.getTextOfLatestToast());
        d.back().back();
        search(d, "机械", "汽车吊").tap("汽车吊（DC-01）").type("edit_machine_name", "1#汽车吊").tap("button_submit");
        // The list label joins the machine name with its number in brackets, so the renamed
        // machine is found under its new name.
        search(d.back(), "机械", "1#汽车吊").tap("1#汽车吊（DC-01）").tap("button_del").tap("是，删除");
        assertEquals("删除成功。", ShadowToast.getTextOfLatestToast());
        // Only one machine is left after the delete.
        assertEquals(1, server.company("1").getJSONArray("machines").length());
    }
}
