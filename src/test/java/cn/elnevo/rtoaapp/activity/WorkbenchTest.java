/*
 * Tests the workbench tab: the tiles it shows, that a section whose icon this version lacks still
 * appears, that the fragment can be removed before its reply arrives, and where each tile leads.
 * Navigation is checked through the started activity's class and intent extras, written as one
 * sorted string, so a wrong extra key or value fails the comparison.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.ServerCase;
import cn.elnevo.rtoaapp.fragment.FragmentWorkbench;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.junit.Test;

import stubrun.Device;

public class WorkbenchTest extends ServerCase {
    /** The current screen and its extras, sorted by key. */
    private static String shown(Device d) {
        // getExtras is null when no extras were given; the map then stays empty and the result
        // ends in {}.
        Bundle b = d.current().getIntent().getExtras();
        // TreeMap sorts the keys so the string does not depend on Bundle order, e.g.
        // WorkerInOut{mode=in, project=滨江大道改造工程, projectID=2}.
        TreeMap<String, Object> m = new TreeMap<>();
        if (b != null) for (String k : b.keySet()) m.put(k, b.get(k));
        return d.current().getClass().getSimpleName() + m;
    }

    /**
     * The tests call it twice in a row to close the detail screen and then the project picker,
     * which brings back the tiles.
     */
    private static void close(Device d) {
        d.current().finish();
        d.settle();
    }

    @Test
    public void workerEntryTileOpensTheChosenProjectsRecords() {
        Device d = signIn("zhangsan", "123456").tap("工作台");
        assertTrue(d.screen().contains("劳务管理"));
        assertTrue(d.screen(), d.screen().contains("员工考勤"));
        d.tap("民工进场");
        assertEquals("ProjectSelectActivity{from=workerIn, mode=show, privilegeType=factor}", shown(d));
        assertTrue(d.screen().contains("城北安置房项目"));
        // The worker-entry picker has no date row.
        assertFalse(d.view("layout_date").isShown());
        d.tap("滨江大道改造工程");
        // Tapping a project passes its id and name on with mode in.
        assertEquals("WorkerInOut{mode=in, project=滨江大道改造工程, projectID=2}", shown(d));
    }

    @Test
    public void sectionWithAnIconThisVersionLacksStillShows() throws Exception {
        // The first section's icon is renamed to an image the app does not have.
        restartServer(data -> data.getJSONArray("workbench").getJSONObject(0).put("image", "wb_new_icon"));
        Device d = signIn("zhangsan", "123456").tap("工作台");
        String s = d.screen();
        assertTrue(s, s.contains("添加日志") && s.contains("员工考勤"));
    }

    @Test
    public void workbenchLeftBeforeItsReplyDoesNotCrash() {
        Device d = signIn("zhangsan", "123456");
        FragmentManager fm = ((AppCompatActivity) d.current()).getSupportFragmentManager();
        FragmentWorkbench f = new FragmentWorkbench();
        // The fragment is added and removed at once, so its reply arrives after it is gone, and
        // the activity must survive that.
        fm.beginTransaction().add(R.id.content, f, "workbench").commitNow();
        fm.beginTransaction().remove(f).commitNow();
        d.settle();
        assertEquals(MainActivity.class, d.current().getClass());
    }

    @Test
    public void eachTileRoutesThroughTheProjectToItsScreen() {
        // Uses the default format and time zone; the picker's default start and end dates are both
        // today.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("人机统计");
        assertEquals("ProjectSelectActivity{from=factor, mode=show, privilegeType=factor}", shown(d));
        // The statistics picker asks for a date range, so its end date is visible.
        assertTrue(d.screen(), d.screen().contains("起止日期："));
        assertEquals(View.VISIBLE, d.view("text_end_date").getVisibility());
        d.tap("城北安置房项目");
        assertEquals("WorkerDetailActivity{endDate=" + today + ", projectID=1, startDate=" + today + "}", shown(d));
        close(d);
        close(d);

        d.tap("修改核查");
        assertEquals("ProjectSelectActivity{from=check, mode=update, privilegeType=factor}", shown(d));
        assertTrue(d.screen().contains("核查日期："));
        // Checking takes a single date, so the end date is hidden.
        assertFalse(d.view("text_end_date").isShown());
        d.tap("滨江大道改造工程");
        assertEquals("FactorCheckDetailActivity{checkDate=" + today + ", mode=update, project=滨江大道改造工程, projectID=2}", shown(d));
        close(d);
        close(d);

        d.tap("添加日志");
        // The add-log tile opens the log form directly, with no project step.
        assertEquals("ConstructionLogActivity{mode=insert}", shown(d));
    }

    @Test
    public void logTilePicksALogOfTheChosenProject() {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("修改日志");
        assertEquals("ProjectSelectActivity{from=doc, mode=update, privilegeType=doc}", shown(d));
        String s = d.tap("城北安置房项目").screen();
        // indexOf gives -1 when a string is absent, so newer > 0 and older > newer need both logs
        // present, with the newer one first.
        int newer = s.indexOf("2026-12-15  3号楼二层顶板混凝土浇筑"), older = s.indexOf("2026-12-14  3号楼二层顶板钢筋绑扎");
        assertTrue(s, s.contains("请选择施工日志：") && newer > 0 && older > newer && !s.contains("沥青"));
        d.tap("2026-12-14  3号楼二层顶板钢筋绑扎");
        // The chosen log's id goes to the form in update mode.
        assertEquals("ConstructionLogActivity{id=1, mode=update}", shown(d));
    }
}
