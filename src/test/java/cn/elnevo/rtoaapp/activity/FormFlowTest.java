/*
 * Tests general forms through their whole life: a leave form is checked, submitted, withdrawn and
 * resubmitted; an approver approves and passes it on, the last one returns it and its author edits
 * it; a place picked on the map reaches the approver, who refuses. The static helpers as, toast
 * and file are shared with the other flow tests. The as helper switches the signed-in user by
 * signing out and starting the app again, so each user sees the server state the previous one
 * left.
 */
package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubrun.Device;

/** General forms: a user starts one from its tile, approvers approve, return or refuse it, its author withdraws and resubmits it. */
public class FormFlowTest extends ServerCase {
    /** Signs out of the app (if it runs) and signs in as another user of data.json. */
    static Device as(Device d, String user) {
        while (d != null && !(d.current() instanceof MainActivity)) d.back();
        // The loop above backs out to the main screen, whose tab holds sign-out; with a null
        // device both steps are skipped.
        if (d != null) d.tap("我的").tap("退出登录");
        // A fresh start from the splash screen, as after a restart.
        d = new Device().start(SplashActivity.class);
        // A prompt with a yes button may come up first and is accepted only when shown.
        if (d.screen().contains("btn_yes")) d.tap("btn_yes");
        d.type("edit_username", user).type("edit_pwd", "123456");
        // Every user of the data shares one password; the helper ends on the approvals tab, where
        // each test starts.
        return d.tap("btn_login").tap("审批");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Written under the app's cache directory as UTF-8, overwriting a file of the same name, so
     * tests may call it again with the same name.
     */
    static File file(String name, String content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void aNewFormIsCheckedSubmittedWithdrawnAndResubmitted() throws Exception {
        Device d = as(null, "lisi").tap("请假申请");
        assertEquals(FormNewActivity.class, d.current().getClass());
        d.tap("text_value").tap("病假");
        d.tap("edit_value#2").tap("确定"); // end time from the picker: now
        // The start time is typed after the end time is set, so the hours can be worked out from
        // both.
        d.type("edit_value#1", "2026-12-14 09:00");
        assertTrue(d.screen(), d.<android.widget.EditText>view("edit_value#3").getText().length() > 0); // hours worked out
        File plan = file("plan.pdf", "%PDF plan");
        d.tap("ib_add_photo").tap("btn_file").pick(plan).tap("ib_add_photo").tap("btn_file").pick(plan).tap("btn_delete"); // picked twice, one row deleted
        // A real 8 by 8 PNG, so the photo can be decoded as an image.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site.png");
        try (java.io.OutputStream o = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        }
        d.tap("ib_add_photo").tap("btn_photo").pick(png);
        d.tap("button_submit");
        // The approver is checked before the reason, so this toast comes first.
        assertEquals("请选择下一步审批人！", toast());
        d.tap("张三").tap("button_submit");
        assertEquals("事由不能为空！", toast());
        d.type("edit_value#4", "看病").tap("button_submit");
        assertEquals("提交成功。", toast());

        d.tap("我发起的").tap("请假申请");
        String s = d.screen();
        assertTrue(s, d.current() instanceof FormApproveActivity && s.contains("病假") && s.contains("看病") && s.contains("plan.pdf")
                && s.contains("btn_withdraw"));
        d.tap("btn_withdraw").tap("是");
        assertEquals("撤回成功。", toast());
        // The author's list shows the withdrawn state.
        assertTrue(d.screen().contains("撤回"));

        d.tap("请假申请"); // withdrawn: back in the form to edit
        assertEquals(FormNewActivity.class, d.current().getClass());
        s = d.screen();
        assertTrue(s, s.contains("看病") && s.contains("plan.pdf"));
        d.type("edit_value#4", "看病复查").tap("张三").tap("button_submit");
        assertEquals("提交成功。", toast());
        // Resubmitted, the form is back in approval.
        assertTrue(d.screen().contains("审批中"));

        d = as(d, "zhangsan").tap("待我审批").tap("请假申请");
        s = d.screen();
        // The approver sees the new reason, the kept attachment and the author.
        assertTrue(s, s.contains("看病复查") && s.contains("plan.pdf") && s.contains("李四"));
        d.tap("site.png"); // a photo attached opens in the image viewer
        assertEquals(ImageActivity.class, d.current().getClass());
    }

    @Test
    public void approversApproveReturnAndTheAuthorEditsTheReturnedForm() throws Exception {
        Device d = as(null, "zhangsan").tap("待我审批").tap("请假申请"); // lisi's leave of data.json
        String s = d.screen();
        assertTrue(s, s.contains("事假") && s.contains("家中有事") && s.contains("申请人"));
        // Agreeing without an opinion is refused.
        d.tap("btn_yes");
        assertEquals("审批意见不能为空。", toast());
        d.type("item_my_opinion", "同意");
        File plan = file("plan.pdf", "%PDF plan");
        d.tap("ib_add_photo").tap("btn_file").pick(plan).tap("ib_add_photo").tap("btn_file").pick(plan).tap("btn_delete"); // picked twice, one row deleted
        d.tap("btn_yes");
        // This is not the last step, so a next approver is required.
        assertEquals("请选择下一步审批人。", toast());
        d.tap("王五").tap("btn_yes");
        assertEquals("提交成功。", toast());
        // The approved form leaves the pending list while other pending items stay.
        assertTrue(d.screen().contains("关于元旦放假安排的通知") && !d.screen().contains("请假申请"));
        d.back().tap("我已审批").tap("请假申请");
        // An approver can still withdraw the approval.
        assertTrue(d.screen().contains("同意") && d.screen().contains("btn_withdraw"));

        d = as(d, "wangwu").tap("待我审批").tap("请假申请");
        assertTrue(d.screen().contains("您是本审批流程最后一步。"));
        d.type("item_my_opinion", "请写明天数").tap("btn_return").tap("是，退回");
        assertEquals("提交成功。", toast());

        d = as(d, "lisi").tap("我发起的").tap("请假申请");
        s = d.screen();
        // A returned form opens for its author in the edit form, with the return opinion shown.
        assertTrue(s, d.current() instanceof FormNewActivity && s.contains("请写明天数") && s.contains("家中有事"));
    }

    @Test
    public void aPlacePickedOnTheMapIsShownToTheApprover() {
        Device d = as(null, "lisi").tap("外出申请");
        d.tap("text_value").tap("300"); // 有效半径(米)
        d.tap("image_location").tap("image_location"); // the first tap asks for the location permission
        assertEquals(MapChoosePlace.class, d.current().getClass());
        d.map(31.2456, 121.4612).type("edit_name", "城北安置房项目部").tap("button_submit");
        String s = d.screen();
        // The place row text is the name, latitude and longitude joined by commas.
        assertTrue(s, s.contains("城北安置房项目部,31.2456,121.4612")
                && s.indexOf("image_location") != s.lastIndexOf("image_location")); // a blank place row for the next one
        d.tap("edit_value#2").tap("确定").type("edit_value#1", "2026-12-17 09:00").type("edit_value#4", "到项目部检查");
        d.tap("张三").tap("button_submit");
        assertEquals("提交成功。", toast());

        d = as(d, "zhangsan").tap("待我审批").tap("外出申请").tap("城北安置房项目部,31.2456,121.4612");
        assertEquals(MapShow.class, d.current().getClass());
        android.content.Intent i = d.current().getIntent();
        // The map view gets the picked point and the radius chosen earlier, 300 m.
        assertEquals("31.2456,121.4612,300", i.getDoubleExtra("lat", 0) + "," + i.getDoubleExtra("lng", 0) + "," + i.getIntExtra("radius", 0));
        d.back().type("item_my_opinion", "不在工作时间").tap("btn_no").tap("是，不同意"); // disagreeing ends the flow
        assertEquals("提交成功。", toast());
        d.back().tap("我已审批");
        // The refused form shows the disagreement in the approved list.
        assertTrue(d.screen().contains("不同意"));
    }
}
