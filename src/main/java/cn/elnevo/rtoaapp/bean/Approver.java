/*
 * Serializable holder pairing a department name with its list of Staff; serializing it succeeds
 * only if the assigned list and each Staff element are serializable too.
 */
package cn.elnevo.rtoaapp.bean;

import java.io.Serializable;
import java.util.List;

public class Approver implements Serializable {
    private String department;
    private List<Staff> listStaff;

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDepartment() {
        return department;
    }

    public void setListStaff(List<Staff> listStaff) {
        this.listStaff = listStaff;
    }

    /**
     * Returns the same list reference that was set, or null if none was set.
     */
    public List<Staff> getListStaff() {
        return listStaff;
    }

}
