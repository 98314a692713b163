/*
 * Plain holder for a chat message: text fields for the sender, the receiver, who, the type, the
 * content, the date, the subject and the read flag, plus integer ID, direction, data ID and
 * seconds values. Every field has a matching getter and setter with no checks. Being Serializable,
 * it can be put into an Intent or Bundle as an extra.
 */
package cn.elnevo.rtoaapp.bean;

import java.io.Serializable;

/**
 * One chat message as stored in table_msg; isComing is Const.MSG_IN or Const.MSG_OUT.
 */
public class Msg implements Serializable {
    /**
     * Integer identifier; it defaults to 0 until set.
     */
    private int msgId;
    private String fromUser;
    private String toUser;
    private String who;
    private String type;
    private String content;
    /**
     * Direction of the message as an int rather than a boolean, compared against the Const message
     * constants.
     */
    private int isComing;
    private String date;
    /**
     * The read flag is kept as a String, so callers compare its text rather than test a boolean.
     */
    private String isReaded;
    /**
     * Integer link to related data; it defaults to 0 when unset.
     */
    private int dataID;
    private String subject;
    /**
     * A plain int count that defaults to 0 when unset.
     */
    private int seconds;

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setWho(String who) {
        this.who = who;
    }

    public String getWho() {
        return who;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setIsComing(int isComing) {
        this.isComing = isComing;
    }

    public int getIsComing() {
        return isComing;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setIsReaded(String isReaded) {
        this.isReaded = isReaded;
    }

    public String getIsReaded() {
        return isReaded;
    }

    public void setDataID(int dataID) {
        this.dataID = dataID;
    }

    public int getDataID() {
        return dataID;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }
}
