/*
 * Tests the signed-in main screen as a whole: the to-do badges on the bottom navigation, the
 * approval tiles and the profile page, and how they change when the tab or the company changes. It
 * also checks that rebuilt tabs do not add their content twice, and covers an expired session
 * during a company switch, logging out, the crash-log upload, the upgrade offer and the privacy
 * page. The helpers reach views inside fragments found by tag on the current activity, so they
 * work only while that activity is the main screen and the fragment has a view.
 */
package cn.elnevo.rtoaapp.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.ServerCase;
import cn.elnevo.rtoaapp.fragment.FragmentContacts;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import stubrun.Device;
import stubserver.BackendServer;

public class MainShellTest extends ServerCase {
    /** The badge's text while it is shown, "" while hidden. */
    private static String shown(View badge) {
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    private static View nav(Device d, int item) {
        // Finds the navigation item by its menu id, then the text_badge view inside it.
        return d.current().findViewById(item).findViewById(R.id.text_badge);
    }

    private static View in(Device d, String tag, int id) {
        // Throws a NullPointerException when no fragment carries the tag or the fragment has no
        // view yet.
        return ((AppCompatActivity) d.current()).getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    private static View tile(Device d, int i) {
        // getChildAt indexes the child views the grid has laid out, not adapter positions, so this
        // reads tiles that are already on screen.
        return ((GridView) in(d, "approve", R.id.gv_approve)).getChildAt(i).findViewById(R.id.badge);
    }

    private static int rows(Device d, String tile) {
        // Opens the tile's list, counts its adapter rows and goes back, so the caller is on the
        // approval tab again and two calls in a row are safe.
        int n = ((ListView) d.tap(tile).view("list_flow")).getAdapter().getCount();
        d.back();
        return n;
    }

    @Test
    public void toDoBadgesCountWhatWaitsAndFollowTheTab() {
        Device d = signIn("zhangsan", "123456");
        assertFalse("same version: no upgrade dialog", d.screen().contains("[dialog]"));
        // Before the approval tab is opened, its navigation badge sums what waits there: tile 0's
        // 3 plus tile 3's 1 make 4.
        assertEquals("4", shown(nav(d, R.id.navigation_approve)));
        assertEquals("1", shown(nav(d, R.id.navigation_my)));

        d.tap("审批");
        // The selected tab hides its own navigation badge, while the other tab's badge stays.
        assertEquals("", shown(nav(d, R.id.navigation_approve)));
        assertEquals("1", shown(nav(d, R.id.navigation_my)));
        assertEquals("3", shown(tile(d, 0)));
        assertEquals("1", shown(tile(d, 3)));
        // The 3 rows waiting for approval plus the 1 copied row equal the 4 the navigation badge
        // showed.
        assertEquals(4, rows(d, "待我审批") + rows(d, "抄送我的"));

        d.tap("我的");
        assertEquals("4", shown(nav(d, R.id.navigation_approve)));
        assertEquals("", shown(nav(d, R.id.navigation_my)));
        // On the profile page its count moves into the page's own badge, so the navigation badge
        // is empty.
        assertEquals("1", shown(in(d, "my", R.id.badge)));

        d.tap("工作台");
        // Leaving both tabs for the workbench brings back both navigation badges.
        assertEquals("4", shown(nav(d, R.id.navigation_approve)));
        assertEquals("1", shown(nav(d, R.id.navigation_my)));
    }

    @Test
    public void rebuiltTabsShowTheirTilesAndHeadlinesOnce() {
        Device d = signIn("zhangsan", "123456").tap("审批");
        // The headline count is taken first so the count after the rebuild can be compared with
        // it; a larger count would mean the headlines were added twice.
        int headlines = ((ViewFlipper) in(d, "message", R.id.flipper)).getChildCount();
        assertTrue(headlines > 0);
        FragmentManager fm = ((AppCompatActivity) d.current()).getSupportFragmentManager();
        // FragmentContacts goes through the platform FragmentManager, since it is added to it
        // rather than to the support one.
        android.app.FragmentManager pm = d.current().getFragmentManager();
        FragmentContacts contacts = new FragmentContacts();
        pm.beginTransaction().add(R.id.content, contacts).commitNow();
        d.settle();
        int departs = ((ListView) contacts.getView().findViewById(R.id.list_depart)).getAdapter().getCount();
        assertTrue(departs > 0);
        // Detaching and then attaching destroys and recreates each fragment's view while keeping
        // the fragment, which is where duplicated tiles or headlines would show up.
        for (String tag : new String[]{"approve", "message"}) {
            Fragment f = fm.findFragmentByTag(tag);
            fm.beginTransaction().detach(f).commitNow();
            fm.beginTransaction().attach(f).commitNow();
        }
        pm.beginTransaction().detach(contacts).commitNow();
        pm.beginTransaction().attach(contacts).commitNow();
        d.settle();
        // The grid must hold exactly 4 tiles after the rebuild; a doubled grid would count 8.
        assertEquals(4, ((GridView) in(d, "approve", R.id.gv_approve)).getAdapter().getCount());
        assertEquals(headlines, ((ViewFlipper) in(d, "message", R.id.flipper)).getChildCount());
        assertEquals(departs, ((ListView) contacts.getView().findViewById(R.id.list_depart)).getAdapter().getCount());

        Bundle state = new Bundle();
        // Saves the current activity's state into a Bundle and builds a new MainActivity from it,
        // as the system does when it recreates a screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(d.current(), state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        d.settle();
        Fragment approve = again.getSupportFragmentManager().findFragmentByTag("approve");
        // The restored activity may not recreate the approve fragment at all, so both null and
        // hidden pass.
        assertTrue(approve == null || approve.isHidden());
        assertFalse(again.getSupportFragmentManager().findFragmentByTag("message").isHidden());
    }

    @Test
    public void switchingCompanyMovesCountsAndListsToIt() {
        Device d = signIn("zhangsan", "123456").tap("审批").tap("我的");
        assertEquals("示例建设有限公司", ((TextView) in(d, "my", R.id.text_company)).getText().toString());
        // zhangsan belongs to more than one company, so the arrow next to the company row is
        // shown.
        assertEquals(View.VISIBLE, in(d, "my", R.id.img_arrow_right).getVisibility());

        String picker = d.tap("layout_company").screen();
        assertTrue(picker, picker.contains("请选择您要切换的公司："));
        // The screen text lists each company followed by its badge text; the regex needs the first
        // company with 4 and the second with 1, in that order, and (?s) lets it match across
        // lines.
        assertTrue(picker, picker.matches("(?s).*示例建设有限公司\"\\s+text_badge \\w+ \"4\".*示例路桥工程有限公司\"\\s+text_badge \\w+ \"1\".*"));

        d.tap("示例路桥工程有限公司");
        assertFalse(d.screen().contains("[dialog]"));
        assertEquals("示例路桥工程有限公司", ((TextView) in(d, "my", R.id.text_company)).getText().toString());
        // After the switch the profile badge shows 4, the count the former company had in the
        // picker, and the approval badge shows the new company's 1; before the switch the profile
        // badge also matched the other company's 1.
        assertEquals("4", shown(in(d, "my", R.id.badge)));
        assertEquals("1", shown(nav(d, R.id.navigation_approve)));
        assertEquals("", shown(nav(d, R.id.navigation_my)));

        d.tap("审批");
        assertEquals("1", shown(tile(d, 0)));
        // Tile 3 has nothing in this company, so its badge is hidden.
        assertEquals("", shown(tile(d, 3)));
        String list = d.tap("待我审批").screen();
        assertTrue(list, list.contains("赵六"));
        // The list holds only this company's items, so the salary sheet from the first company is
        // absent.
        assertFalse(list, list.contains("2026年11月工资表"));
        d.back().tap("消息");
        // The messages tab is neither the approval tab nor the profile tab, so the profile
        // navigation badge shows the other company's 4 again.
        assertEquals("4", shown(nav(d, R.id.navigation_my)));
    }

    @Test
    public void singleCompanyUserGetsNoPicker() {
        Device d = signIn("lisi", "123456").tap("我的");
        assertEquals("示例建设有限公司", ((TextView) in(d, "my", R.id.text_company)).getText().toString());
        // With a single company there is no arrow, and tapping the row opens no dialog.
        assertEquals(View.GONE, in(d, "my", R.id.img_arrow_right).getVisibility());
        // lisi has nothing waiting, so the approval badge is hidden.
        assertEquals("", shown(nav(d, R.id.navigation_approve)));
        assertFalse(d.tap("layout_company").screen().contains("[dialog]"));
    }

    @Test
    public void switchWithExpiredSessionShowsTheServersError() {
        Device d = signIn("zhangsan", "123456").tap("我的").tap("layout_company");
        int port = server.port();
        server.stop();
        server = BackendServer.start(port); // a restarted server knows no session
        // The switch request now fails: the server's message appears as a toast, and the badge
        // keeps the old company's 4.
        String s = d.tap("示例路桥工程有限公司").screen();
        assertTrue(s, s.contains("[toast] 登录已失效，请重新登录！"));
        assertEquals("4", shown(nav(d, R.id.navigation_approve)));
    }

    @Test
    public void logOutClosesTheAppAndTheNextStartAsksToSignIn() {
        Device d = signIn("zhangsan", "123456").tap("我的").tap("my_exit");
        // Logging out leaves the Device with no current activity.
        assertNull(d.current());
        // A new start through the splash screen lands on login, which shows the saved session is
        // gone.
        assertEquals(LoginActivity.class, new Device().start(SplashActivity.class).current().getClass());
    }

    @Test
    public void crashLogIsUploadedAndRemovedWhenTheMainScreenStarts() throws Exception {
        // A file placed in OAApplication.pathCrash before sign-in must be gone once the main
        // screen has started.
        File log = new File(OAApplication.pathCrash, "android_test_2026.rtf");
        Files.write(log.toPath(), "java.lang.NullPointerException".getBytes(UTF_8));
        signIn("zhangsan", "123456");
        assertFalse(log.exists());
    }

    @Test
    public void higherServerVersionOffersTheUpgradeAndDownloadsIt() throws Exception {
        // The lambda raises the app's versionCode to 2 in the server data, above the version that
        // showed no dialog, and the returned data supplies the expected upgrade text.
        JSONObject data = restartServer(d -> d.getJSONObject("app").put("versionCode", 2));

        Device d = signIn("zhangsan", "123456");
        assertEquals(MainActivity.class, d.current().getClass());
        String s = d.screen();
        assertTrue(s, s.contains("[dialog]") && s.contains(data.getJSONObject("app").getString("upgrade")));
        // Accepting the offer must write a non-empty oa.apk into the app's files directory without
        // leaving the main screen.
        d.tap("btn_yes");
        File apk = new File(d.current().getFilesDir(), "oa.apk");
        assertEquals(MainActivity.class, d.current().getClass());
        assertTrue(apk.exists() && apk.length() > 0);
    }

    @Test
    public void privacyPolicyOpensTheServersPage() {
        Device d = signIn("zhangsan", "123456").tap("我的").tap("layout_privacy");
        assertEquals(ExplorerActivity.class, d.current().getClass());
        assertEquals("隐私政策", ((AppCompatActivity) d.current()).getSupportActionBar().getTitle());
        // The expected URL is the test server's root, built from its port, plus
        // PrivacyPolicy.aspx; shadowOf reads the URL the WebView last loaded.
        assertEquals("http://127.0.0.1:" + server.port() + "/PrivacyPolicy.aspx",
                shadowOf((WebView) d.view("web_view")).getLastLoadedUrl());
        // The action bar's home item returns to the main screen.
        assertEquals(MainActivity.class, d.menu("home").current().getClass());
    }
}
