/*
 * Parses an XML string with a pull parser into one MsgExtension, filling its fields from the text
 * of child elements named name, msgType, msgTime and dataID.
 */
package cn.elnevo.rtoaapp.util;

import android.util.Xml;

import cn.elnevo.rtoaapp.bean.MsgExtension;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 解析xml,pull解析方式
 */
public class ReadXml {
    /**
     * Returns null when no extension element occurs, and each extension start tag makes a new
     * object, so with several only the last is returned. Expects extension to open before its
     * child elements. A dataID whose text is not an integer throws NumberFormatException out to
     * the caller.
     */
    public static MsgExtension parseXMLWithPull(String xmlData) throws Exception{
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(new StringReader(xmlData));
        int eventType = xmlPullParser.getEventType();
        MsgExtension msgExtension = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String nodeName = xmlPullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if("extension".equals(nodeName)) {
                        msgExtension = new MsgExtension();
                    } else if("name".equals(nodeName)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the next() at the bottom of the loop moves past that element.
                        msgExtension.setNameText(xmlPullParser.nextText());
                    } else if("msgType".equals(nodeName)) {
                        msgExtension.setMsgTypeText(xmlPullParser.nextText());
                    } else if("msgTime".equals(nodeName)) {
                        msgExtension.setMsgTimeText(xmlPullParser.nextText());
                    } else if("dataID".equals(nodeName)){
                        msgExtension.setDataID(Integer.valueOf(xmlPullParser.nextText()));
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                default:
                    break;
            }
            eventType = xmlPullParser.next();
        }
        return msgExtension;
    }
}
