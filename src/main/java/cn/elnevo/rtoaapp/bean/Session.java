/*
 * Plain holder for one conversation entry: IDs of both parties, time, who, type, content, unread
 * count and a disposal flag, all as strings with getters and setters. Being Serializable, it can
 * be passed in an Intent or Bundle.
 */
package cn.elnevo.rtoaapp.bean;

import java.io.Serializable;

/**
 * One conversation of the message list: the latest message between from and to, with its unread count.
 */
public class Session implements Serializable {
    private String id;
    private String from;
    private String to;
    /**
     * The time is kept as text, so any ordering by time depends on its string format.
     */
    private String time;
    private String who;
    private String type;
    private String content;
    /**
     * The unread count is a String, so numeric use needs parsing and a null or empty value has to
     * be handled by the caller.
     */
    private String notReadCount;
    /**
     * Another flag kept as text rather than a boolean.
     */
    private String isdispose;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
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

    public void setNotReadCount(String notReadCount) {
        this.notReadCount = notReadCount;
    }

    public String getNotReadCount() {
        return notReadCount;
    }

    public void setIsdispose(String isdispose) {
        this.isdispose = isdispose;
    }

    public String getIsdispose() {
        return isdispose;
    }
}
