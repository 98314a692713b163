package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.elnevo.rtoaapp.ServerCase;

import org.junit.Test;

import stubrun.Device;

public class WorkerInOutTest extends ServerCase {
    private Device open(String user, String tile) {
        return signIn(user, "123456").tap("工作台").tap(tile).tap("城北安置房项目");
    }

    @Test
    public void entriesPageByPageWithTheWriteMenu() throws Exception {
        Device d = open("zhangsan", "民工进场");
        String s = d.screen();
        assertTrue(s, s.contains("何金宝") && !s.contains("陈大海"));
        s = d.scroll("list_view").screen() + d.scroll("list_view").screen();
        assertTrue(s, s.contains("陈大海") && s.contains("没有更多的数据"));
        // a long press on the footer offers nothing to change
        assertFalse(d.hold("list_view", 13).screen().contains("修改"));
        assertTrue(d.hold("list_view", 12).screen().contains("删除"));
    }
}
