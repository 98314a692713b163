/*
 * Checks that parseXMLWithPull reads the fields of the cn.elnevo extension in a message and gives
 * null for a message that has none.
 */
package cn.elnevo.rtoaapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.elnevo.rtoaapp.bean.MsgExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadXmlTest {
    @Test
    public void readsWorkNotice() throws Exception {
        MsgExtension e = ReadXml.parseXMLWithPull("<message><body>新的审批</body><extension xmlns=\"cn.elnevo\">"
                + "<name>张三</name><msgType>msg_type_info</msgType><msgTime>2026-12-18 09:30</msgTime>"
                + "<dataID>42</dataID></extension></message>");
        assertEquals("张三", e.getNameText());
        assertEquals("msg_type_info", e.getMsgTypeText());
        assertEquals("2026-12-18 09:30", e.getMsgTimeText());
        // dataID arrives as element text and is returned as the int 42.
        assertEquals(42, e.getDataID());
        assertNull(ReadXml.parseXMLWithPull("<message><body>hi</body></message>"));
    }
}
