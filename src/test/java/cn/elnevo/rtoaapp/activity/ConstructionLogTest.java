/*
 * Writes a construction log from the workbench, then views, edits and deletes it, checking each
 * step against the test server's stored logs for company 1. A log is reached again through the
 * open helper, which walks from a workbench tile through the project to the log row, so the same
 * path serves both viewing and editing.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import cn.elnevo.rtoaapp.ServerCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubrun.Device;

public class ConstructionLogTest extends ServerCase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes the last log of company 1, the one a submit just stored or updated; it throws on an
     * empty list.
     */
    private JSONObject newest() throws Exception {
        JSONArray logs = server.company("1").getJSONArray("logs");
        return logs.getJSONObject(logs.length() - 1);
    }

    /** From the workbench tile through the project and the log list to the log 2026-12-5. */
    private static Device open(Device d, String tile) {
        return d.tap(tile).tap("滨江大道改造工程").tap("2026-12-5  K2+000挡土墙基础开挖");
    }

    @Test
    public void writeViewEditAndDeleteALog() throws Exception {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("添加日志");
        d.tap("text_project").tap("滨江大道改造工程");
        d.type("edit_weather", "晴").tap("btn_submit");
        // With only the project and weather filled, the form is refused.
        assertEquals("请将内容填写完整！", ShadowToast.getTextOfLatestToast());
        d.tap("text_log_date");
        MixOutputTest.pickDate(d, 2026, 12, 5);
        d.type("edit_plan_production", "400").type("edit_production", "300").type("edit_workContent", "K2+000挡土墙基础开挖");
        // Moving focus from the production field to the next one makes the form work out the
        // percentage: 300 done of 400 planned gives 75%.
        d.view("edit_production").requestFocus();
        d.view("edit_safety").requestFocus();
        d.settle();
        assertEquals("75%", d.<android.widget.TextView>view("edit_percentage").getText().toString());
        File photo = MixOutputTest.photo(tmp);
        d.tap("ib_add_photo").tap("btn_photo").pick(photo);
        d.tap("btn_submit");
        assertEquals("提交成功。", ShadowToast.getTextOfLatestToast());
        JSONObject log = newest();
        // Project 2 is the one picked and author 1 the signed-in user.
        assertEquals("2 2026-12-5 晴 75% K2+000挡土墙基础开挖 1", log.getString("projectID") + " " + log.getString("logDate") + " "
                + log.getString("weather") + " " + log.getString("percentage") + " " + log.getString("workContent") + " " + log.getString("authorID"));
        String kept = log.getJSONArray("photo").getString(0);
        // The photo name stored with the log must resolve to an uploaded file on the server.
        assertNotNull(server.upload(kept));

        String s = open(d, "查看日志").screen();
        // The view screen names the author and has no submit button.
        assertTrue(s, s.contains("记录人：张三") && s.contains("\"K2+000挡土墙基础开挖\"") && !s.contains("btn_submit"));
        assertEquals(1, d.<ViewGroup>view("layout_existing_attach").getChildCount());
        d.back().back();

        // The same photo added again is uploaded as a second one.
        open(d, "修改日志").type("edit_weather", "小雨").tap("ib_add_photo").tap("btn_photo").pick(photo);
        d.tap("btn_submit");
        assertEquals("提交成功。", ShadowToast.getTextOfLatestToast());
        log = newest();
        assertEquals("小雨", log.getString("weather"));
        assertEquals(2, log.getJSONArray("photo").length());
        // The earlier photo keeps its place and name after editing.
        assertEquals(kept, log.getJSONArray("photo").getString(0));
        d.back();

        // Counted first, since the delete must remove exactly one log.
        int before = server.company("1").getJSONArray("logs").length();
        open(d, "修改日志").tap("btn_delete").tap("是，删除");
        assertEquals("删除成功。", ShadowToast.getTextOfLatestToast());
        assertEquals(before - 1, server.company("1").getJSONArray("logs").length());
    }
}
