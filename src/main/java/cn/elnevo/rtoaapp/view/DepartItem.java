/*
 * A plain holder for a department's id, name and num strings, with no checks in its setters.
 */
package cn.elnevo.rtoaapp.view;

/**
 * 部门列表项
 */
public class DepartItem {
    private String id;
    private String departName;
    private String num;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
