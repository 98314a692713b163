/*
 * Parses an XML message extension into a MsgExtension by walking pull-parser events: an extension
 * start tag creates the object, and the name, msgType, msgTime and dataID tags fill its fields
 * from their text. Returns null when no extension tag appears.
 */
package cn.elnevo.rtoaapp.utils;

import android.util.Xml;

import cn.elnevo.rtoaapp.bean.MsgExtension;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class ReadXml {
    public static MsgExtension parseXMLWithPull(String xmlData) throws Exception {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(new StringReader(xmlData));
        int eventType = xmlPullParser.getEventType();
        MsgExtension msgExtension = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("extension".equals(xmlPullParser.getName())) {
                        // A second extension tag replaces the object, so the last one wins.
                        msgExtension =new MsgExtension();
                    } else if ("name".equals(xmlPullParser.getName())) {
                        msgExtension.setNameText(xmlPullParser.nextText());
                    } else if ("msgType".equals(xmlPullParser.getName())) {
                        msgExtension.setMsgTypeText(xmlPullParser.nextText());
                    } else if ("msgTime".equals(xmlPullParser.getName())) {
                        msgExtension.setMsgTimeText(xmlPullParser.nextText());
                    }else if("dataID".equals(xmlPullParser.getName())){
                        // dataID text is parsed as an integer; non-numeric text throws
                        // NumberFormatException out of the method.
                        msgExtension.setDataID(Integer.valueOf(xmlPullParser.nextText()));
                    }
                    break;
            }
            eventType = xmlPullParser.next();
        }
        return msgExtension;
    }
}
