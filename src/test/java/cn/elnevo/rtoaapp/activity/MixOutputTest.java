/*
 * Exercises the mix output form and its statistics screens against the stub server. The form needs
 * a project, a mix type and a plant chosen from dialogs, plus a typed weight and plate, and
 * changing the project clears the chosen mix type. A complete record with a date, a time and a
 * gallery photo is checked as stored on the server. The plant's day, month and year totals and the
 * project total are then read back.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import cn.elnevo.rtoaapp.ServerCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubrun.Device;

public class MixOutputTest extends ServerCase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A picture in the gallery. */
    static File photo(TemporaryFolder tmp) throws Exception {
        // Writes the decoded bytes to site.png in the test's folder; flag 0 selects standard
        // Base64 decoding.
        File f = tmp.newFile("site.png");
        Files.write(f.toPath(), Base64.decode("iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAMAAABg3Am1AAAABlBMVEX///8/iMVioVWvAAAAWUlEQVR4Xu2V0QoAEAxF8f//"
                + "TNlQyO72IGrnaemcxpMQ/idux4Xcp2adbIYiFgGfCzIhn4o0H0rYAvBGFdsGDR4geIDgAYIHCJeC8SHJ2DZoMP5xUKF56dsUvS8HS1YofvQAAAAASUVORK5CYII=", 0));
        return f;
    }

    /** Sets the open date picker to the day and confirms it. */
    static void pickDate(Device d, int year, int month, int day) {
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so callers pass calendar months: 2026, 12, 15
        // becomes updateDate(2026, 11, 15).
        p.updateDate(year, month - 1, day);
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
    }

    private static void choose(Device d, String field, String item) {
        // Each list dialog needs 确定 to confirm the item tapped.
        d.tap(field).tap(item).tap("确定");
    }

    @Test
    public void submitWithTheServerDownShowsTheFormAgain() {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("添加出料");
        choose(d, "text_project", "城北安置房项目");
        choose(d, "text_model", "C30混凝土");
        choose(d, "text_plant", "1号拌合站");
        d.type("edit_weight", "8.5").type("edit_licensePlate", "沪B54321");
        // The server is stopped only after the form is filled, so the submit itself fails to
        // connect.
        server.stop();
        d.tap("button_submit");
        // A failed submit brings the form back and hides the progress view.
        assertEquals(View.VISIBLE, d.view("layout_root").getVisibility());
        assertEquals(View.GONE, d.view("progress").getVisibility());
        String s = d.screen();
        assertTrue(s, s.contains("[toast] Failed to connect"));
    }

    @Test
    public void recordAnOutputWithAPhotoThenItsPlantAndProjectTotals() throws Exception {
        Device d = signIn("zhangsan", "123456").tap("工作台").tap("添加出料");
        assertEquals(MixOutputActivity.class, d.current().getClass());
        d.tap("button_submit");
        // An empty form gives the toast asking for every field.
        assertEquals("请将内容填写完整！", ShadowToast.getTextOfLatestToast());
        choose(d, "text_project", "滨江大道改造工程");
        choose(d, "text_model", "AC-13沥青混合料");
        choose(d, "text_project", "城北安置房项目");
        // Choosing the other project's asphalt type and then switching project resets the mix-type
        // field to its prompt.
        assertEquals("the other project's ratio is cleared", "请选择 > ", d.<TextView>view("text_model").getText().toString());
        choose(d, "text_model", "C30混凝土");
        d.type("edit_weight", "8.5").type("edit_licensePlate", "沪B54321");
        d.tap("button_submit");
        // Without a plant the submit does not leave the form, and the server still holds its 2
        // records.
        assertEquals("a plant is required", MixOutputActivity.class, d.current().getClass());
        assertEquals(2, server.company("1").getJSONArray("mixOutputs").length());

        choose(d, "text_plant", "1号拌合站");
        d.tap("text_date");
        pickDate(d, 2026, 12, 15);
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time dialog follows the confirmed date, and 9:45 is shown as 09:45.
        t.updateTime(9, 45);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        assertTrue(d.screen().contains("2026-12-15 09:45"));
        d.tap("ib_add_photo").tap("btn_photo").pick(photo(tmp));
        d.tap("button_submit");
        assertEquals("提交成功。", ShadowToast.getTextOfLatestToast());
        JSONArray outputs = server.company("1").getJSONArray("mixOutputs");
        // The new record is the last entry in the server's array.
        JSONObject o = outputs.getJSONObject(outputs.length() - 1);
        // The stored fields are joined so one assertion compares them; the three 1s are plantID,
        // projectID and proportionID of the items chosen.
        assertEquals("1 1 1 沪B54321 8.5 2026-12-15 09:45", o.getString("plantID") + " " + o.getString("projectID") + " "
                + o.getString("proportionID") + " " + o.getString("licensePlate") + " " + o.getString("weight") + " " + o.getString("outputDate"));
        assertEquals(1, o.getJSONArray("photo").length());
        // The photo array's entry must name a file the server received.
        assertNotNull(server.upload(o.getJSONArray("photo").getString(0)));

        d.tap("出料统计").tap("1号拌合站");
        assertEquals(MixOutputPlantActivity.class, d.current().getClass());
        d.tap("layout_day");
        pickDate(d, 2026, 12, 15);
        String s = d.screen();
        // On 2026-12-15 only C30 has output, 21 T, which is also the day's total.
        assertTrue(s, s.contains("\"C30混凝土:\"") && s.contains("\"21 T\"") && s.contains("合计：  21 T") && !s.contains("C35"));
        d.tap("mode_month").tap("layout_month");
        pickDate(d, 2026, 12, 1);
        s = d.screen();
        // December adds C35's 10 T to C30's 21 T: 21 + 10 = 31.
        assertTrue(s, s.contains("\"21 T\"") && s.contains("\"C35混凝土:\"") && s.contains("\"10 T\"") && s.contains("合计：  31 T"));
        d.tap("mode_year").tap("layout_year");
        pickDate(d, 2025, 1, 1);
        // A year with no output shows the text_null view.
        assertTrue(d.screen().contains("text_null"));
        d.back().tap("城北安置房项目");
        assertEquals(MixOutputProjectActivity.class, d.current().getClass());
        // The project's total equals the plant's December total of 31 T.
        assertTrue(d.screen(), d.screen().contains("合计：  31 T"));
    }
}
