/*
 * Plain Serializable holder for a staff member's ID, name, department name and jid, each with a
 * getter and setter and no checks.
 */
package cn.elnevo.rtoaapp.bean;

import java.io.Serializable;

/**
 * A member of staff picked as approver or chat partner; jid is the XMPP address.
 */
public class Staff implements Serializable {
    /**
     * The ID is an upper-case field with matching setID and getID accessors.
     */
    private String ID;
    private String name;
    private String departName;
    private String jid;

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getID() {
        return ID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public String getDepartName() {
        return departName;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
