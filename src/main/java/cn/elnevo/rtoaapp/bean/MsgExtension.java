/*
 * Smack extension element that writes a sender name, a message type and a message time as three
 * child elements. Callers fill the text fields through the setters. Smack then calls toXML to
 * serialize them, and getElementName and getNamespace to identify the element.
 */
package cn.elnevo.rtoaapp.bean;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Smack packet extension carrying a sender name, message type and message time inside an
 * "extension" element in the "cn.elnevo" namespace.
 */
public class MsgExtension implements ExtensionElement {
    /**
     * Held only on the Java object; toXML never writes it, so it does not travel inside the
     * extension XML.
     */
    private int dataID;
    /**
     * Child element names are fixed defaults with no setters, so every instance writes the same
     * tags.
     */
    private String nameElement = "name";
    /**
     * Each text value starts empty, so a fresh instance serializes with empty child elements
     * without any setter call.
     */
    private String nameText = "";
    private String msgTypeElement = "msgType";
    private String msgTypeText = "";
    private String msgTimeElement = "msgTime";
    private String msgTimeText = "";

    public static final String ELEMENT_NAME = "extension";
    public static final String NAME_SPACE = "cn.elnevo";

    public String getNameText() {
        return nameText;
    }

    public void setNameText(String nameText) {
        this.nameText = nameText;
    }

    public String getMsgTypeText(){return msgTypeText;}

    public void setMsgTypeText(String msgTypeText){this.msgTypeText = msgTypeText;}

    public String getMsgTimeText(){return msgTimeText;}

    public void setMsgTimeText(String msgTimeText){this.msgTimeText = msgTimeText;}

    public int getDataID() {
        return dataID;
    }

    public void setDataID(int dataID) {
        this.dataID = dataID;
    }

    /**
     * Text values are escaped for XML. Empty values give empty elements, e.g. "<name></name>".
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // enclosingNamespace is ignored; the root element always declares its own namespace. For
        // example, nameText "A&B" is written as "<name>A&amp;B</name>".
        String result = "<" + ELEMENT_NAME + " xmlns=\"" + NAME_SPACE + "\">";
        result += "<" + nameElement + ">" + StringUtils.escapeForXmlText(nameText) + "</" + nameElement + ">";
        result += "<" + msgTypeElement + ">" + StringUtils.escapeForXmlText(msgTypeText) + "</" + msgTypeElement + ">";
        result += "<" + msgTimeElement + ">" + StringUtils.escapeForXmlText(msgTimeText) + "</" + msgTimeElement + ">";
        result += "</" + ELEMENT_NAME + ">";
        return result;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }
}
