/*
 * Takes one news item from lisi's draft through withdrawal, a return by zhangsan as last approver,
 * an edit and final approval, then checks it heads the published list. The list loads page by
 * page: a footer row follows the items, and scrolling to the end loads the next page.
 */
package cn.elnevo.rtoaapp.activity;

import static cn.elnevo.rtoaapp.activity.FormFlowTest.as;
import static cn.elnevo.rtoaapp.activity.FormFlowTest.file;
import static cn.elnevo.rtoaapp.activity.FormFlowTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;

import java.io.File;

import stubrun.Device;

/** News: written, withdrawn, returned, edited, approved and so published; the news list page by page. */
public class InfoFlowTest extends ServerCase {
    @Test
    public void aNewsItemGoesThroughApprovalToTheNewsList() throws Exception {
        Device d = as(null, "lisi").tap("新闻公告");
        d.tap("button_submit");
        // An empty title is refused before anything else is checked.
        assertEquals("标题不能为空！", toast());
        d.tap("text_info_type").tap("行业动态").tap("text_news_type").tap("简讯");
        File plan = file("plan.pdf", "%PDF plan");
        d.tap("ib_add_photo").tap("btn_file").pick(plan).tap("ib_add_photo").tap("btn_file").pick(plan).tap("btn_delete"); // picked twice, one row deleted
        d.type("edit_title", "项目部开展安全培训").type("edit_content", "全体人员参加。").tap("button_submit");
        assertEquals("提交成功。", toast());
        d.tap("我发起的").tap("项目部开展安全培训");
        assertEquals(InfoApproveActivity.class, d.current().getClass());
        // Withdrawn before anyone has approved it.
        d.tap("btn_withdraw").tap("是");
        assertEquals("撤回成功。", toast());
        d.tap("项目部开展安全培训"); // withdrawn: edited again
        String s = d.screen();
        assertTrue(s, d.current() instanceof InfoNewActivity && s.contains("行业动态") && s.contains("全体人员参加。"));
        d.tap("button_submit");
        assertEquals("提交成功。", toast());

        d = as(d, "zhangsan").tap("待我审批").tap("项目部开展安全培训");
        // zhangsan is already the last step, so returning sends the item straight back to lisi.
        assertTrue(d.screen().contains("您是本审批流程最后一步。"));
        d.tap("btn_return").tap("是，退回");
        assertEquals("提交成功。", toast());
        d = as(d, "lisi").tap("我发起的").tap("项目部开展安全培训");
        // The author edits the returned item and submits it again.
        d.type("edit_content", "全体管理人员参加。").tap("button_submit");
        assertEquals("提交成功。", toast());
        // Approval at the last step publishes the item.
        d = as(d, "zhangsan").tap("待我审批").tap("项目部开展安全培训").tap("btn_yes");
        assertEquals("提交成功。", toast());

        d.back().tap("消息").tap("text_more");
        ListView list = d.view("listview_info");
        // One footer row is subtracted: ten items make the first page.
        assertEquals(10, list.getAdapter().getCount() - 1); // the first page, and the footer
        assertTrue(d.screen().contains("项目部开展安全培训")); // published, the newest
        d.scroll("listview_info");
        // Scrolling loads the next page: three more items, thirteen in all.
        assertEquals(13, list.getAdapter().getCount() - 1);
        d.tap("十一月安全生产月度检查通报");
        s = d.screen();
        // An older item opens in the show screen with its text and author.
        assertTrue(s, d.current() instanceof InfoShowActivity && s.contains("通报") && s.contains("李四"));
    }
}
